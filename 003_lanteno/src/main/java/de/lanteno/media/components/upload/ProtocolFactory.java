/*
 * Per-protocol factory, made by Protocol.createFactory from options, that creates endpoints from a
 * URI and settings and the upload tasks run over a Connection.
 */
package de.lanteno.media.components.upload;

import de.lanteno.content.Path2;
import de.lanteno.media.components.activity.ActivityDescriptor;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public interface ProtocolFactory {

	@Nonnull
	UploadTask createUploadTask(List<UploadItem> items, Connection connection, Path2 destination, @Nonnull Map<String, Object> options, AtomicReference<ActivityDescriptor> activity);

	/**
	 * Creates a {@link Endpoint2} for {@link Protocol} type.
	 */
	Endpoint2 createEndpoint(URI uri, @Nonnull Map<String, Object> settings) throws EndpointException;

	/**
	 * Returns the Protocol whose id and serializer Endpoint2 and EndpointRegistry use.
	 */
	Protocol getProtocol();

}
