/*
 * Holds one SSH connection for an endpoint and the SFTP client opened over it. connect reaches the
 * URI's host, authenticates with the endpoint's username and password, then opens the SFTP channel
 * that getSftpClient hands to upload tasks; disconnect closes the SSH connection.
 */
package de.lanteno.media.components.sftp2;

import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.TransferException;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.SFTPClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpSession implements Connection {

  private static final Logger logger = LoggerFactory.getLogger(SftpSession.class);

  private SftpEndpoint endpoint;
  private Map<String, Object> properties;
  private SSHClient ssh;
  private SFTPClient sftp;

  public SftpSession(SftpEndpoint endpoint, Map<String, Object> properties) {
    this.endpoint = endpoint;
    this.properties = properties;
    this.ssh = new SSHClient();
    try {
      // Host keys are checked against the known-hosts entries loaded here; a loading failure is
      // only logged, and the session is still created.
      ssh.loadKnownHosts();
    } catch (IOException e) {
      logger.warn("Failed to load known hosts", e);
    }
  }

  @Override
  public void connect() throws TransferException {
    // An existing connection is reused without any liveness check.
    if (ssh.isConnected()) {
      return;
    }
    URI uri = endpoint.getUri();
    try {
      // Only the host is passed, so SSHClient connects on its default SSH port.
      ssh.connect(uri.getHost());
      Map<String, Object> opts = endpoint.getOptions();
      String username = (String) opts.get("username");
      String password = (String) opts.get("password");
      ssh.authPassword(username, password);
      // sftp is assigned only after successful authentication, so it stays null until the first
      // connect succeeds.
      sftp = ssh.newSFTPClient();
      logger.debug("Connected to {}", uri);
    } catch (IOException e) {
      try {
        ssh.disconnect();
      } catch (IOException de) {
        logger.warn("Failed to disconnect from {}", uri, de);
      }
      // A disconnected SSHClient cannot connect again, so the next connect() uses a new one.
      ssh = new SSHClient();
      try {
        ssh.loadKnownHosts();
      } catch (IOException ke) {
        logger.warn("Failed to load known hosts", ke);
      }
      throw new TransferException("Failed to connect to " + uri, e);
    }
  }

  @Override
  public void disconnect() throws TransferException {
    try {
      ssh.disconnect();
    } catch (IOException e) {
      throw new TransferException("Failed to disconnect from " + endpoint.getUri(), e);
    }
    logger.debug("Disconnected from {}", endpoint.getUri());
  }

  @Override
  public Endpoint getEndpoint() {
    return endpoint;
  }

  public SFTPClient getSftpClient() {
    return sftp;
  }
}
