/*
 * Connection for a file-system endpoint that only carries its endpoint and a configuration map;
 * connect and disconnect do nothing, because FileSystemEndpoint.openSession returns the volume
 * directly.
 */
package de.lanteno.media.components.endpoint.filesystem;

import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.Endpoint;

import java.util.Map;

public class FileSystemEndpointConfig implements Connection {
    private FileSystemEndpoint endpoint;
    private Map<String, Object> config;

    public FileSystemEndpointConfig(FileSystemEndpoint endpoint, Map<String, Object> config) {
        this.endpoint = endpoint;
        this.config = config;
    }

    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public Endpoint getEndpoint() {
        return endpoint;
    }
}
