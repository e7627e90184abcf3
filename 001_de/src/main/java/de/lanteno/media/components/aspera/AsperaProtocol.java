/*
 * Describes the Aspera transfer protocol to the endpoint framework: its name, label and URI
 * schemes, a factory that builds endpoints and uploaders, and an XML serializer that uses the
 * PasswordCipher. The DataStore is passed on to each new AsperaSessionFactory, which reads the
 * ascp install path and management port from it.
 */
package de.lanteno.media.components.aspera;

import com.google.common.base.Preconditions;

import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.endpoint.EndpointFactory;
import de.lanteno.media.components.endpoint.EndpointSerializer;
import de.lanteno.media.components.endpoint.PasswordCipher;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.media.components.endpoint.XmlEndpointSerializer;

import java.util.Map;

import javax.annotation.Nonnull;

public class AsperaProtocol implements Protocol {

    private DataStore configuration;
    private PasswordCipher executor;

    public AsperaProtocol(DataStore configuration, PasswordCipher executor) {
        this.configuration = configuration;
        this.executor = executor;
    }

    @Override
    public EndpointFactory createFactory(@Nonnull Map<String, Object> config) {

      Preconditions.checkNotNull( config, "config must not be null" );
      // Each call builds a new factory, and each factory constructor sets the global ascp path and
      // management port again; the config map is only null-checked.
      return new AsperaSessionFactory(this, configuration);
    }

    @Override
    public String getName() {
        return "Aspera";
    }

    @Override
    public String getLabel() {
        return "http";
    }

    @Override
    public String[] getSchemes() {
        return new String[]{"http"};
    }

    @Override
    public EndpointSerializer getSerializer() {
        return new XmlEndpointSerializer(this, executor);
    }
}
