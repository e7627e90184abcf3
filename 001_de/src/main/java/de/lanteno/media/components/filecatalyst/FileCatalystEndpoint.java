/*
 * Holds the URI, options and owning FileCatalystSessionFactory of one FileCatalyst endpoint. It
 * creates FileCatalystConnection objects and opens volumes through FcResource. The options map
 * must carry the transfer settings under SETTINGS_KEY, since each new connection reads them.
 */
package de.lanteno.media.components.filecatalyst;

import de.lanteno.content.Volume;
import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.EndpointFactory;
import de.lanteno.media.components.resource.fc.FcResource;

import java.net.URI;
import java.util.Map;

import javax.annotation.Nonnull;

public class FileCatalystEndpoint implements Endpoint {

    /**
     * Options key under which FileCatalystConnection expects a FileCatalystTransferSettings
     * instance.
     */
    public static final String SETTINGS_KEY = "fileCatalystEndpointSettings";

    private URI uri;
    private Map<String, Object> properties;
    private FileCatalystSessionFactory factory;

  public FileCatalystEndpoint(URI uri, Map<String, Object> properties, FileCatalystSessionFactory factory) {

    this.uri = uri;
    this.properties = properties;
    this.factory = factory;
  }

    @Override
    public Connection createConnection(@Nonnull Map<String, Object> properties) {
        // The connection reads its settings and credentials from this endpoint's getOptions.
        return new FileCatalystConnection(this, properties);
    }

    @Override
    public Volume openSession(@Nonnull Connection connection) {
        // Requires a connection made by createConnection; other Connection types throw
        // ClassCastException.
        return FcResource.open(uri, (FileCatalystConnection) connection);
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
}
