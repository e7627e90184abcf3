/*
 * Represents one FTP server address: it holds the URI, the option map and the provider that
 * created it, creates FtpSession connections bound to itself, and turns a session into a volume.
 * FtpSession reads the URI and the "username" and "password" options back from here when it
 * connects.
 */
package de.lanteno.media.components.ftp2;

import com.google.common.base.Preconditions;

import de.lanteno.content.Volume;
import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.EndpointFactory;
import de.lanteno.media.components.ftp.FtpVolume;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains connection refs (uri and properties).
 *
 */
public class FtpEndpoint implements Endpoint {

  private static final Logger logger = LoggerFactory.getLogger(Endpoint.class);

  private URI uri;
  private Map<String, Object> properties;
  private FtpProvider provider;

  public FtpEndpoint(final URI uri, Map<String, Object> properties, FtpProvider provider) throws IOException {
    this.uri = uri;
    this.properties = properties;
    this.provider = provider;
  }

  @Override
  public Connection createConnection(@Nonnull Map<String, Object> info) {
    Preconditions.checkNotNull(info, "properties must not be null");
    return new FtpSession(this, info);
  }

  @Override
  public Volume openSession(@Nonnull Connection session) {
    // Any failure while opening the volume is logged and returned as null, so callers must check
    // for null; a session that is not an FtpSession fails the cast inside the try and also yields
    // null.
    try {
      return FtpVolume.open(uri, (FtpSession) session);
    } catch (Exception e) {
      logger.warn("Failed to create volume for {}", uri, e);
    }
    return null;
  }

  @Override
  public EndpointFactory getFactory() {
    return provider;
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
