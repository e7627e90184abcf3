/*
 * SFTP counterpart of the FTP endpoint: it holds the URI, option map and creating provider,
 * creates SftpSession connections, and opens an SftpFileSystem volume over a given session.
 * SftpSession reads the host and the "username" and "password" options from here.
 */
package de.lanteno.media.components.sftp2;

import de.lanteno.content.Volume;
import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.EndpointFactory;
import de.lanteno.media.components.sftp.SftpFileSystem;

import java.net.URI;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains connection refs (uri and properties).
 *
 */
public class SftpEndpoint implements Endpoint {

  private static final Logger logger = LoggerFactory.getLogger(SftpEndpoint.class);

  private URI uri;
  private Map<String, Object> properties;
  private SftpProvider provider;

  public SftpEndpoint(URI uri, Map<String, Object> properties, SftpProvider provider) {
    this.uri = uri;
    this.properties = properties;
    this.provider = provider;
  }

  @Override
  public Connection createConnection(@Nonnull Map<String, Object> info) {
    return new SftpSession(this, info);
  }

  @Override
  public Volume openSession(@Nonnull Connection session) {
    // Unlike the FTP variant, failures from opening the file system are not caught here, and the
    // session must be an SftpSession.
    return SftpFileSystem.open(uri, (SftpSession) session);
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
