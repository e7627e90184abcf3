/*
 * Holds the URI, options map and owning AsperaSessionFactory of one Aspera endpoint. It hands out
 * AsperaConnection objects and opens volumes through AsperaResource. AsperaConnection reads its
 * host and credentials back from this endpoint's URI and options.
 */
package de.lanteno.media.components.aspera;

import com.google.common.base.Preconditions;

import de.lanteno.content.Volume;
import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.EndpointFactory;
import de.lanteno.media.components.resource.aspera.AsperaResource;

import java.net.URI;
import java.util.Map;

import javax.annotation.Nonnull;

public class AsperaEndpoint implements Endpoint {

    private URI uri;
    private Map<String, Object> properties;
    private AsperaSessionFactory factory;

  public AsperaEndpoint(URI uri, Map<String, Object> properties, AsperaSessionFactory factory) {

    this.uri = uri;
    this.properties = properties;
    this.factory = factory;
  }

    @Override
    public Connection createConnection(@Nonnull final Map<String, Object> properties ) {
        // Fails fast with NullPointerException on a null map before the connection is built.
        Preconditions.checkNotNull( properties, "properties must not be null" );
        return new AsperaConnection( this, properties );
    }

    @Override
    public Volume openSession(@Nonnull Connection connection) {
        // The cast requires a connection made by createConnection here; any other Connection type
        // throws ClassCastException.
        return AsperaResource.open(uri, (AsperaConnection) connection);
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
