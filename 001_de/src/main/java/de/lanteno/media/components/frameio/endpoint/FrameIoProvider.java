/*
 * Defines the FrameIO protocol: its name, scheme, serializer and a factory per configuration. A
 * provider built with endpoint-builder settings owns one shared client used by every connection. A
 * provider built without them has none, so each connection gets a new client made from its
 * options. The same data store and cipher go to every client and serializer it creates.
 */
package de.lanteno.media.components.frameio.endpoint;

import com.google.common.base.Preconditions;

import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.endpoint.EndpointFactory;
import de.lanteno.media.components.endpoint.EndpointSerializer;
import de.lanteno.media.components.endpoint.PasswordCipher;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.media.components.frameio.FrameIoClient;
import de.lanteno.media.components.frameio.FrameIoEndpointBuilder;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FrameIoProvider implements Protocol {
	
	private final DataStore context;
	private final PasswordCipher encryptor;
	/**
	 * Null only after the two-argument constructor; getClient and getOrCreateClient rely on this.
	 */
	@Nullable private final FrameIoClient client;
	

	public FrameIoProvider(DataStore context, PasswordCipher encryptor) {
		this.context = context;
		this.encryptor = encryptor;
		this.client = null;
	}
	
	public FrameIoProvider(DataStore context, PasswordCipher encryptor, FrameIoEndpointBuilder config) {
		this.context = context;
		this.encryptor = encryptor;
		this.client = new FrameIoClient(encryptor, context, config);
	}

	@Override
	public EndpointFactory createFactory(@Nonnull Map<String, Object> config) {
		// The config content is not read further; every factory returned refers back to this
		// provider and its client.
		Preconditions.checkNotNull(config, "config must not be null");

		return new FrameIoServiceFactory(this, context);
	}

	@Override
	public String getName() {
		return "FrameIO";
	}

	@Override
	public String getLabel() {
		return "https";
	}

	@Override
	public String[] getSchemes() {
		return new String[] { "https" };
	}

	@Override
	public EndpointSerializer getSerializer() {
		// A new serializer per call, bound to this provider and to the same cipher the clients
		// use.
		return new FrameIoEndpointSerializer(this, encryptor);
	}

	@Nonnull
	public FrameIoClient getClient() {
		// Throws NullPointerException with this message when the provider was built without client
		// settings.
		Preconditions.checkNotNull(client, "Call is only permitted for initialized frame IO clients");
		return client;
	}

	/**
	 * Returns the shared client if one was configured, otherwise a new client built from the "password" property.
	 */
	FrameIoClient getOrCreateClient(@Nonnull Map<String, Object> properties) {
		if(client != null) {
			return getClient();
		}
		// Each call creates a separate client, so connections without a shared client share no
		// client state.
		return new FrameIoClient(encryptor, context, FrameIoEndpointBuilder.builder().setCallbackUrl((String) properties.get("password")).build());
	}
	

}
