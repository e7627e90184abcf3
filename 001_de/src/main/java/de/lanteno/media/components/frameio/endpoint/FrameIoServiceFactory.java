/*
 * Ties a FrameIoProvider to endpoint and upload creation. createEndpoint wraps a URI and options
 * in a FrameIoEndpoint that points back here, and createUploader builds a FrameIoUploadTask for a
 * list of items. Endpoints reach the client through getProvider.
 */
package de.lanteno.media.components.frameio.endpoint;

import com.google.common.base.Preconditions;

import de.lanteno.content.FsPath;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.EndpointFactory;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.media.components.endpoint.UploadItem;
import de.lanteno.media.components.endpoint.Uploader;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

public class FrameIoServiceFactory implements EndpointFactory {
	
	private final FrameIoProvider provider;
	private final DataStore context;
	

	public FrameIoServiceFactory(FrameIoProvider provider, DataStore context) {
		this.provider = provider;
		this.context = context;
	}

	@Override
	public Uploader createUploader(List<UploadItem> content, Connection connection, FsPath path, @Nonnull Map<String, Object> config, AtomicReference<ActivityDescriptor> reference) {
		// Only the null check is applied; the map goes to the task unchanged.
		Preconditions.checkNotNull(config, "properties must not be null");
		
		// The task later casts the connection to FrameIoConnection, so it must come from a
		// FrameIoEndpoint.
		return new FrameIoUploadTask(content, connection, path, config, reference);
	}

	@Override
	public Protocol getProtocol() {
		return getProvider();
	}
	
	@Override
	public Endpoint createEndpoint(URI uri, @Nonnull Map<String, Object> config) {
		Preconditions.checkNotNull(config, "properties must not be null");

		// The config map becomes the endpoint's options as given, so later changes to it show
		// through getOptions.
		return new FrameIoEndpoint(uri, config, this);
	}
	
	public FrameIoProvider getProvider() {
		return provider;
	}

}
