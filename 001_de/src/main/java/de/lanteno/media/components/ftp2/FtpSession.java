/*
 * Wraps one Commons Net FTPClient for an endpoint: connect opens the control connection, checks
 * the greeting reply, switches to passive mode and logs in with the endpoint's options, while
 * disconnect closes it. FtpUploadTask uses the same client through getClient, so connect must
 * succeed before uploads start. A client that is already connected is reused as long as it answers
 * NOOP with 200.
 */
package de.lanteno.media.components.ftp2;

import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.TransferException;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a FTP connection.
 *
 */
public class FtpSession implements Connection {

  private static final Logger logger = LoggerFactory.getLogger(FtpSession.class);

  /**
   * Timeouts in milliseconds: 5 s for socket reads once connected and 30 s for establishing the
   * connection.
   */
  private static final int DEFAULT_TIMEOUT = 5000;
  private static final int CONNECT_TIMEOUT = 30000;

  private FtpEndpoint endpoint;
  private Map<String, Object> properties;
  private FTPClient client;

  public FtpSession(FtpEndpoint endpoint, Map<String, Object> properties) {
    this.endpoint = endpoint;
    this.properties = properties;
    client = new FTPClient();
    client.configure(new FTPClientConfig());
  }

  @Override
  public void connect() throws TransferException {
    if (client.isConnected()) {
      try {
        // Reply 200 means the open connection still works, so nothing is redone; any other code or
        // an I/O error falls through to a full reconnect and login.
        if (client.noop() == 200) {
          return;
        }
      } catch (IOException e) {
        logger.debug("Failed to send FTP NOOP command to the server", e);
      }
    }
    logger.debug("Connecting to {}", endpoint.getUri());
    try {
      openConnection();
    } catch (IOException e) {
      disconnect();
      throw new TransferException(e);
    }
    Map<String, Object> opts = endpoint.getOptions();
    // Credentials come from the endpoint options, not from the properties passed to this session.
    String username = (String) opts.get("username");
    String password = (String) opts.get("password");
    try {
      if (!client.login(username, password)) {
        client.logout();
        throw new IOException();
      }
    } catch (IOException e) {
      throw new TransferException("Login failed", e);
    }
    logger.debug("Login succeeded");
  }

  private void openConnection() throws IOException, TransferException {
    client.setDefaultTimeout(DEFAULT_TIMEOUT);
    client.setConnectTimeout(CONNECT_TIMEOUT);
    URI uri = endpoint.getUri();
    int port = uri.getPort();
    // URI.getPort() returns -1 when the URI names no port, and then the client's default FTP port
    // is used.
    if (port != -1) {
      client.connect(uri.getHost(), port);
    } else {
      client.connect(uri.getHost());
    }
    if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
      client.disconnect();
      throw new TransferException("FTP server refused connection");
    }
    logger.debug("Connected to {} on {}", client.getRemoteAddress(), client.getRemotePort());
    // Passive mode is set after connecting because Commons Net resets the data connection mode on
    // each connect.
    client.enterLocalPassiveMode();
  }

  @Override
  public void disconnect() throws TransferException {
    try {
      client.disconnect();
    } catch (IOException e) {
      throw new TransferException("Failed to disconnect from " + endpoint.getUri(), e);
    }
    logger.debug("Disconnected from {}", endpoint.getUri());
  }

  @Override
  public Endpoint getEndpoint() {
    return endpoint;
  }

  public FTPClient getClient() {
    return client;
  }
}
