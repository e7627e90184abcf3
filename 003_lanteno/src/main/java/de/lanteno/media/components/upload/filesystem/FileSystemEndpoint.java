package de.lanteno.media.components.upload.filesystem;

import com.google.common.base.Preconditions;

import de.lanteno.content.Volume;
import de.lanteno.media.components.upload.Connection;
import de.lanteno.media.components.upload.Endpoint2;
import de.lanteno.media.components.upload.ProtocolFactory;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.util.Map;

/**
 * Represents a filesystem endpoint to which files can be uploaded.
 * Wraps a local filesystem as a Volume.
 *
 */
public class FileSystemEndpoint extends Endpoint2 {
	
	private Volume volume;
	private Map<String, Object> properties;
	private FileSystemConnector provider;
	
	/**
	 * Construct an instance wrapping the given Volume.
	 * 
	 * @param volume the wrapped volume
	 * @param properties the endpoint properties
	 * @param provider the endpoint provider
	 */
	public FileSystemEndpoint(Volume volume, Map<String, Object> properties, FileSystemConnector provider) {
		this.volume = volume;
		this.properties = properties;
		this.provider = provider;
	}
	
	@Override
	public Connection createConnection(@Nonnull Map<String, Object> properties) {
		Preconditions.checkNotNull(properties, "properties must not be null");
		// Properties must be non-null. The connection keeps a reference back to this endpoint.
		return new FileSystemConnection(this, properties);
	}
	
	@Override
	public Volume createSession(@Nonnull Connection connection) {
		// Every connection gets this same volume; the connection argument is not consulted.
		return volume;
	}
	
	@Override
	public ProtocolFactory getFactory() {
		return provider;
	}
	
	@Override
	public Map<String, Object> getSettings() {
		return properties;
	}
	
	@Override
	public URI getUri() {
		// The URI comes from the volume root rather than a stored field, so it always matches the
		// wrapped volume.
		return volume.getRoot().toUri();
	}
}
