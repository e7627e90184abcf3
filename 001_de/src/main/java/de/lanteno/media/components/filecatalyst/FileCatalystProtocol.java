/*
 * Describes the FileCatalyst protocol: its name, label and accepted http and https schemes, a new
 * factory per createFactory call, and a FileCatalystEndpointSerializer that receives the
 * PasswordCipher. The https scheme matters at connection time, when FileCatalystConnection
 * switches the client to SSL.
 */
package de.lanteno.media.components.filecatalyst;

import com.google.common.base.Preconditions;

import de.lanteno.media.components.endpoint.EndpointFactory;
import de.lanteno.media.components.endpoint.EndpointSerializer;
import de.lanteno.media.components.endpoint.PasswordCipher;
import de.lanteno.media.components.endpoint.Protocol;

import java.util.Map;

import javax.annotation.Nonnull;

public class FileCatalystProtocol implements Protocol {

    private PasswordCipher executor;

  public FileCatalystProtocol(PasswordCipher executor) {

    this.executor = executor;
  }

  @Override
    public EndpointFactory createFactory(@Nonnull Map<String, Object> config) {

      // The config map is only null-checked; the factory keeps just this protocol.
      Preconditions.checkNotNull( config, "config must not be null" );
      return new FileCatalystSessionFactory(this);
    }

    @Override
    public String getName() {
        return "FileCatalyst";
    }

    @Override
    public String getLabel() {
        return "http";
    }

    @Override
    public String[] getSchemes() {
        return new String[]{"http", "https"};
    }

    @Override
    public EndpointSerializer getSerializer() {
        return new FileCatalystEndpointSerializer(this, executor);
    }
}
