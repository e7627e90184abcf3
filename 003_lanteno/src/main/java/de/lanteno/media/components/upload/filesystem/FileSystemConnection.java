package de.lanteno.media.components.upload.filesystem;

import de.lanteno.media.components.upload.Connection;
import de.lanteno.media.components.upload.Endpoint2;

import java.util.Map;

/**
 * Represents a mounted (connected) filesystem endpoint.
 *
 */
public class FileSystemConnection implements Connection {
	
	private FileSystemEndpoint endpoint;
	@SuppressWarnings("unused")
	private Map<String, Object> properties;
	
	/**
	 * Constructs an instance wrapping the given endpoint.
	 * 
	 * @param endpoint the endpoint
	 * @param properties the connection properties
	 */
	public FileSystemConnection(FileSystemEndpoint endpoint, Map<String, Object> properties) {
		this.endpoint = endpoint;
		this.properties = properties;
	}
	
	/**
	 * A local filesystem has nothing to open or close. Connect and disconnect do nothing and may
	 * be called any number of times.
	 */
	@Override
	public void connect() {
		
	}
	
	@Override
	public void disconnect() {
		
	}
	
	@Override
	public Endpoint2 getEndpoint() {
		return endpoint;
	}

}
