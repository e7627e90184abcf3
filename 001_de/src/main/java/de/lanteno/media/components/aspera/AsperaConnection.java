/*
 * Wraps a CmdClient for one AsperaEndpoint. The constructor builds the client with a 10-second
 * connect timeout. connect opens the client using the host and port from the endpoint URI and the
 * username and password from the endpoint options, and disconnect closes it. getRemoteLocation
 * builds a RemoteLocation from the same host and credentials, which AsperaTransfer uses as a
 * transfer destination.
 */
package de.lanteno.media.components.aspera;

import com.asperasoft.cmdclient.CmdClient;
import com.asperasoft.cmdclient.CmdClientException;
import com.asperasoft.faspmanager.RemoteLocation;

import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.TransferException;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsperaConnection implements Connection {

    private static final Logger LOG = LoggerFactory.getLogger(AsperaConnection.class);
    private AsperaEndpoint endpoint;
    private Map<String, Object> properties;
    private CmdClient client;
    private static final int CONNECTION_TIMEOUT_MS = 10000;
    private static final int DEFAULT_PORT = 22;

  public AsperaConnection(AsperaEndpoint endpoint, Map<String, Object> properties) {

    this.endpoint = endpoint;
    this.properties = properties;
    client = new CmdClient();
    client.setConnectionTimeout(CONNECTION_TIMEOUT_MS);
  }

    @Override
    @SneakyThrows
    public void connect() {
        // A second call returns early while the client reports a live connection.
        if (client.isConnected()) {
            return;
        }
        // Credentials are read from the endpoint's options, not from the map passed to the
        // constructor; a missing key yields null.
        Map<String, Object> properties = endpoint.getOptions();
        String username = (String)properties.get("username");
        String password = (String)properties.get("password");
        URI uri = endpoint.getUri();
        String host = uri.getHost();
        int port = uri.getPort() != -1 ? uri.getPort() : DEFAULT_PORT;
        try {
            client.connect(host, username, password, port);
        } catch (CmdClientException e) {
            // The client error is wrapped with the URI so the failing endpoint is named;
            // @SneakyThrows lets checked exceptions leave without a throws clause.
            throw new TransferException("Failed to connect to "+uri, e);
        }
        LOG.debug("Connected to {}", uri);
    }

    @Override
    public void disconnect() {
        client.disconnect();
    }

    @Override
    public Endpoint getEndpoint() {
        return endpoint;
    }

    public CmdClient getClient() {
        return client;
    }

    /**
     * Builds a new RemoteLocation on each call, so each transfer adds its own destination path to
     * a separate instance.
     */
    public RemoteLocation getRemoteLocation() {
        Map<String, Object> properties = endpoint.getOptions();
        String username = (String)properties.get("username");
        String password = (String)properties.get("password");
        return new RemoteLocation(endpoint.getUri().getHost(), username, password);
    }
}
