/*
 * Creates filesystem endpoints and copy tasks for one protocol descriptor. createEndpoint opens
 * the directory named by a file URI as a volume. It wraps that volume, the given settings and this
 * factory in a FileSystemEndpoint. createUploadTask pairs the upload items with a connection to
 * such an endpoint in a FileSystemCopyTask.
 */
package de.lanteno.media.components.upload.filesystem;

import com.google.common.base.Preconditions;

import de.lanteno.content.Path2;
import de.lanteno.content.Volume;
import de.lanteno.file.FileVolume;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.upload.Connection;
import de.lanteno.media.components.upload.Endpoint2;
import de.lanteno.media.components.upload.EndpointException;
import de.lanteno.media.components.upload.ProtocolFactory;
import de.lanteno.media.components.upload.Protocol;
import de.lanteno.media.components.upload.UploadItem;
import de.lanteno.media.components.upload.UploadTask;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Constructs endpoints and tasks for filesystem endpoints.
 *
 */
public class FileSystemConnector implements ProtocolFactory {
	
	private Protocol descriptor;
	
	/**
	 * Constructs an instance with the given descriptor.
	 * 
	 * @param descriptor the descriptor
	 */
	public FileSystemConnector(Protocol descriptor) {
		this.descriptor = descriptor;
	}

	@Override
	public UploadTask createUploadTask(
			List<UploadItem> items, 
			Connection connection, 
			Path2 path, 
			@Nonnull Map<String, Object> options, 
			AtomicReference<ActivityDescriptor> descriptor) {
		Preconditions.checkNotNull(options, "properties must not be null");
		// The connection must be a FileSystemConnection, as created by FileSystemEndpoint; any
		// other connection type makes this cast throw ClassCastException.
		return new FileSystemCopyTask(items, (FileSystemConnection) connection, path, options);
	}

	@Override
	public Endpoint2 createEndpoint(URI uri, @Nonnull Map<String, Object> properties) throws EndpointException {
		Preconditions.checkNotNull(properties, "properties must not be null");
		try {
			Volume volume = FileVolume.open(new File(uri));
			return new FileSystemEndpoint(volume, properties, this);
		} catch (Exception e) {
			// FileVolume.open throws its IOException undeclared. I/O failures while opening the
			// volume reach callers as a single EndpointException.
			if (!(e instanceof IOException)) throw e;
			throw new EndpointException("Failed to create endpoint", e);
		}
	}

	@Override
	public Protocol getProtocol() {
		return descriptor;
	}
	
}
