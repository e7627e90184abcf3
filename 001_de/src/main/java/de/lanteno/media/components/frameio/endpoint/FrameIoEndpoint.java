/*
 * Describes one configured frame.io target: its URI, its option map and the factory that owns it.
 * createConnection asks the factory's provider for a client, openSession turns that connection
 * into a FrameIoVolume, and connectDefault chains both with an empty option map. The display name
 * comes from the options; the authentication state and getClient come from the provider's shared
 * client.
 */
package de.lanteno.media.components.frameio.endpoint;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import de.lanteno.content.Volume;
import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.EndpointFactory;
import de.lanteno.media.components.frameio.FrameIoClient;
import de.lanteno.media.components.frameiovolume.FrameIoVolume;

import java.net.URI;
import java.util.Map;

import javax.annotation.Nonnull;

public class FrameIoEndpoint implements Endpoint {
	
	private final URI uri;
	private final Map<String, Object> properties;
	private final FrameIoServiceFactory factory;

	public FrameIoEndpoint(URI uri, Map<String, Object> properties, FrameIoServiceFactory factory) {
		this.uri = uri;
		this.properties = properties;
		this.factory = factory;
	}

	@Override
	public Connection createConnection(@Nonnull Map<String, Object> properties) {
		Preconditions.checkNotNull(properties, "properties must not be null");
		
		// If the provider has a shared client, it is returned and properties are ignored;
		// otherwise a fresh client is built from them.
		return new FrameIoConnection(this, factory.getProvider().getOrCreateClient(properties));
	}
	
	public FrameIoVolume connectDefault() {
		// With an empty map and no shared client, the new client gets a null callback URL, because
		// the "password" key is absent.
		return (FrameIoVolume) openSession(createConnection(Maps.newHashMap()));
	}
	
	@Override
	public Volume openSession(@Nonnull Connection connection) {
		// Throws ClassCastException when given a connection that is not a FrameIoConnection.
		return FrameIoVolume.create((FrameIoConnection)connection);
	}
	

	@Override
	public EndpointFactory getFactory() {
		return factory;
	}
	
	@Override
	public Map<String, Object> getOptions() {
		return properties;
	}
	
	@Override
	public URI getUri() {
		return uri;
	}
	
	@Override
	public String getDisplayName() {
		String label = (String)getOptions().get("label");
		if(Strings.isNullOrEmpty(label)) {
			// Used when the "label" option is missing or empty.
			label = withProtocolName("Developer Token");
		}
		return label;
	}

	public boolean needsAuthentication() {
		// Reaches the provider's shared client, so this throws NullPointerException when none was
		// configured. Without an OAuth object the result is true; otherwise it is the value of
		// isAuthenticated().
		if(factory.getProvider().getClient().getOAuth() != null) {
			return factory.getProvider().getClient().getOAuth().isAuthenticated();
		}
		return true;
	}

	@Nonnull
	public FrameIoClient getClient() {
		// Always the provider's shared client, not the one a connection may have built from
		// options.
		return factory.getProvider().getClient();
	}


}
