/*
 * Wraps an FCClient for one FileCatalystEndpoint. The constructor builds the client from the
 * endpoint URI's host and optional port, switches SSL on for https, silences the client's user
 * logs, sets a 10-second connect timeout and copies the endpoint's FileCatalystTransferSettings
 * onto the client. connect then opens the connection and logs in with the endpoint's credentials,
 * disconnecting again if either step fails, and disconnect closes it. getClient exposes the
 * configured client to code that works with it directly.
 */
package de.lanteno.media.components.filecatalyst;

import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.TransferException;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unlimited.fc.client.api.FCClient;

public class FileCatalystConnection implements Connection {

    private static final Logger LOG = LoggerFactory.getLogger(FileCatalystConnection.class);
    private static final int CONNECTION_TIMEOUT_MS = 10000;

    private FileCatalystEndpoint endpoint;
    private FCClient client;

  public FileCatalystConnection( FileCatalystEndpoint endpoint, Map<String, Object> properties ) {

    this.endpoint = endpoint;
    URI uri = endpoint.getUri();
    // A value of -1 means the URI has no port, so the host-only constructor is used and the client
    // chooses its own port.
    final int port = uri.getPort();

    // create client
    if ( port != -1 ) {
      client = new FCClient( uri.getHost(), port );
    } else {
      client = new FCClient( uri.getHost() );
    }

    // enable SSL for https URIs
    if ( "https".equals( uri.getScheme() ) )
      client.setUseSSL( true );

    // disable the client's user logs
    client.initializeNoUserLogs();
    client.setConnectTimeout( CONNECTION_TIMEOUT_MS );

    // The endpoint options must hold a FileCatalystTransferSettings under SETTINGS_KEY; a missing
    // entry makes applySettings fail with NullPointerException.
    applySettings((FileCatalystTransferSettings) endpoint.getOptions().get(FileCatalystEndpoint.SETTINGS_KEY));
  }

    /**
     * Copies each setting onto the client, using the enums' numeric values; the congestion control
     * object, verify mode and temp name position must be non-null.
     */
    private void applySettings(FileCatalystTransferSettings settings) {
        client.setMode(settings.getMode().getValue());
        client.setCongestionControlEnabled(settings.isCongestionControlEnabled());
        FileCatalystCongestionControl congestionControl = settings.getCongestionControl();
        client.setCongCtrlStrategy(congestionControl.getAlgorithm().getValue());
        StartRateMode startRateMode = congestionControl.getStartRateMode();
        // Chooses the start rate: USE_TARGET copies the client's current target rate, SPECIFY uses
        // the configured startRate (a configured 5000 stays 5000), and AUTO passes 0; a null mode
        // throws NullPointerException at the switch.
        switch (startRateMode) {
            case USE_TARGET:
                client.setStartRate(client.getTargetRate());
                break;
            case SPECIFY:
                client.setStartRate(congestionControl.getStartRate());
                break;
            case AUTO:
                client.setStartRate(0);
                break;

        }
        client.setCongestionControlAggression(congestionControl.getAggression());
        client.setAutoResume(settings.isAutoResume());
        client.setVerifyIntegrity(settings.isVerifyIntegrity());
        client.setVerifyMode(settings.getVerifyMode().getValue());
        client.setMaintainLastModified(settings.isMaintainLastModified());
        client.setMaintainPermissions(settings.isMaintainPermissions());
        // The temp-name flag and position are set together, so tempNamePosition is read even when
        // the flag is false.
        client.setTransferWithTempName(settings.isTransferWithTempName(), settings.getTempNamePosition().getValue());
    }

    @Override
    @SneakyThrows
    public void connect() {
        // A second call returns early while the client reports a connected state.
        if ( client.isCurrentStateConnected() )
            return;

        URI uri = endpoint.getUri();
        try {
            client.connect();
            Map<String, Object> properties = endpoint.getOptions();
            String username = (String)properties.get("username");
            String password = (String)properties.get("password");
            // Login must follow connect; both run inside the try, so a failure in either triggers
            // the cleanup below.
            client.login( username, password );
          LOG.debug("Connected to {}", uri);
        } catch (Exception e) {
            try {
                // Closes a half-open connection, for example one that is connected but whose login
                // was rejected, so a later connect starts fresh; an error while closing is
                // attached to the original exception as suppressed.
                if (client.connected()) {
                    client.disconnect();
                }
            } catch (Exception closeError) {
                e.addSuppressed(closeError);
            }
            // Any exception, checked or not, is wrapped with the URI and rethrown.
            throw new TransferException("Failed to connect to "+ uri, e);
        }
    }

    @Override
    @SneakyThrows
    public void disconnect() {
        try {
            // When the client is not connected, this only writes the debug log.
            if (client.connected()) {
                client.disconnect();
            }
        } catch (Exception e) {
            throw new TransferException("Failed to disconnect from " + endpoint.getUri(), e);
        }
        LOG.debug("Disconnected from {}", endpoint.getUri());
    }

    @Override
    public Endpoint getEndpoint() {
        return endpoint;
    }

    public FCClient getClient() {
        return client;
    }

}
