/*
 * Wraps an sshj SSH client for one SftpComponent. connect() does nothing when already connected.
 * Otherwise it loads the known-hosts entries, connects to the URI's host and authenticates with
 * the username and password from the component's settings. It then opens the SFTP channel that
 * upload tasks fetch through getSftpClient(). I/O failures surface as ConnectionException, thrown
 * unchecked through @SneakyThrows.
 */
package de.lanteno.media.components.sftp;

import de.lanteno.media.components.upload.Connection;
import de.lanteno.media.components.upload.ConnectionException;
import de.lanteno.media.components.upload.Endpoint2;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import lombok.SneakyThrows;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.SFTPClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpConnection implements Connection {
    private static final Logger LOG = LoggerFactory
            .getLogger(SftpConnection.class);

    private SftpComponent component;
    private Map<String, Object> properties;
    private SSHClient client;
    private SFTPClient sftpClient;

    public SftpConnection(SftpComponent component,
            Map<String, Object> properties) {
        this.component = component;
        this.properties = properties;
        // Only creates the client; no network activity happens until connect().
        client = new SSHClient();
    }

    @Override
    @SneakyThrows
    public void connect() {
        if (client.isConnected()) {
            return;
        }
        URI uri = component.getUri();
        try {
            client.loadKnownHosts();
            client.connect(uri.getHost());
            Map<String, Object> settings = component.getSettings();
            String username = (String) settings.get("username");
            String password = (String) settings.get("password");
            // Both values are cast to String, so non-string settings throw ClassCastException, and
            // a missing key passes null.
            client.authPassword(username, password);
            sftpClient = client.newSFTPClient();
            LOG.debug("Connected to {}", uri);
        }
        catch (IOException e) {
            if (client.isConnected()) {
                try {
                    client.disconnect();
                }
                catch (IOException ignored) {
                    // the original failure is reported below
                }
            }
            // A fresh client replaces the failed one so that a later connect() starts from a clean
            // state instead of reusing a half-initialized client.
            client = new SSHClient();
            throw new ConnectionException("Failed to connect to " + uri, e);
        }
    }

    @Override
    @SneakyThrows
    public void disconnect() {
        try {
            client.disconnect();
        }
        catch (IOException e) {
            throw new ConnectionException("Failed to disconnect from "
                    + component.getUri(), e);
        }
        LOG.debug("Disconnected from {}", component.getUri());
    }

    @Override
    public Endpoint2 getEndpoint() {
        return component;
    }

    public SFTPClient getSftpClient() {
        // Null until connect() has succeeded.
        return sftpClient;
    }
}
