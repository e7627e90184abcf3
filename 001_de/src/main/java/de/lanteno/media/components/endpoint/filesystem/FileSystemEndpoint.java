/*
 * Wraps one already opened Volume as an endpoint. Every connection and every session share that
 * same volume, the options map is handed back exactly as given, and the endpoint URI is derived
 * from the volume's root path.
 */
package de.lanteno.media.components.endpoint.filesystem;

import com.google.common.base.Preconditions;

import de.lanteno.content.Volume;
import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.EndpointFactory;

import java.net.URI;
import java.util.Map;

import javax.annotation.Nonnull;

public class FileSystemEndpoint implements Endpoint {
    private Volume fileSystem;
    private Map<String, Object> properties;
    private FileSystemEndpointType endpointType;

    public FileSystemEndpoint(Volume fileSystem, Map<String, Object> properties, FileSystemEndpointType endpointType) {
        this.fileSystem = fileSystem;
        this.properties = properties;
        this.endpointType = endpointType;
    }

    @Override
    public Connection createConnection(@Nonnull Map<String, Object> properties) {
        Preconditions.checkNotNull(properties, "properties must not be null");
        // The returned connection only stores this endpoint and the given map; nothing is opened
        // here.
        return new FileSystemEndpointConfig(this, properties);
    }

    @Override
    public Volume openSession(@Nonnull Connection connection) {
        // The connection argument is ignored, so every session is the volume passed at
        // construction.
        return fileSystem;
    }

    @Override
    public EndpointFactory getFactory() {
        return endpointType;
    }

    @Override
    public Map<String, Object> getOptions() {
        return properties;
    }

    @Override
    public URI getUri() {
        return fileSystem.getRoot().toUri();
    }
}
