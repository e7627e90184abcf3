/*
 * Holds one FTPClient per connection and drives its connect, login and disconnect using the host,
 * port and credentials of an FtpEndpoint. connect may be called again: a session that still
 * answers NOOP with 200 is reused. Otherwise the socket is opened, the greeting is checked,
 * passive mode is entered and the stored username and password are sent. FtpUploadTask gets the
 * same client through getClient, so uploads run over whatever session connect left open.
 */
package de.lanteno.media.components.upload.ftp;

import de.lanteno.media.components.upload.ConnectionException;
import de.lanteno.media.components.upload.Connection;
import de.lanteno.media.components.upload.Endpoint2;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.util.Map;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.LoggerFactory;

/**
 * Represents a mounted (connected) FTP endpoint.
 * 
 */
public class FtpConnection implements Connection {
    
    private final static org.slf4j.Logger log = LoggerFactory.getLogger(FtpConnection.class);
    
    /**
     * Both timeouts are in milliseconds: 5 s for socket reads after connecting and 30 s for
     * establishing the connection.
     */
    private final static int DEFAULT_TIMEOUT = 5000;
    private final static int CONNECT_TIMEOUT = 30000;
    
    private FtpEndpoint endpoint;
    @SuppressWarnings("unused")
    private Map<String, Object> properties;
    
    private FTPClient client;
    
    /**
     * Constructs an instance wrapping the given endpoint.
     * 
     * @param endpoint the endpoint
     * @param properties the connection properties
     */
    public FtpConnection(FtpEndpoint endpoint, Map<String, Object> properties) {
        
        this.endpoint = endpoint;
        this.properties = properties;
        
        // configure client
        client = new FTPClient();
        FTPClientConfig conf = new FTPClientConfig();
        client.configure(conf);
    }
    
    @Override
    public void connect() throws ConnectionException {
        
        /**
         * Check if already connected by issuing a noop command.
         */
        if (client.isConnected()) {
            try {
                int rc = client.noop();
                // 200 is the FTP reply for a successful command, so the session is still usable
                // and no reconnect or second login happens.
                if (rc == 200) {
                    return;
                }
            } catch (IOException e) {
                log.debug("Failed to send FTP NOOP command to the server", e);
            }
        }
        
        // attempt to connect the socket
        log.debug("Connecting to {}", endpoint.getUri());
        
        try {
            connectSocket();
        } catch (IOException e) {
            // Closes the half-opened socket before the failure is reported.
            disconnect();
            throw new ConnectionException(e);
        }
        
        // login
        Map<String, Object> epsettings = endpoint.getSettings();
        String username = (String) epsettings.get("username");
        String password = (String) epsettings.get("password");
        
        try {
            // login returns false when the server rejects the credentials. That case and any I/O
            // error both surface as a ConnectionException with the message Login failed.
            if (!client.login(username, password)) {
                client.logout();
                throw new IOException();
            }
        } catch (IOException e) {
            throw new ConnectionException("Login failed", e);
        }
        
        log.debug("Login succeeded");
    }
    
    private void connectSocket() throws SocketException, IOException, ConnectionException {
        
        client.setDefaultTimeout(DEFAULT_TIMEOUT);
        client.setConnectTimeout(CONNECT_TIMEOUT);
        
        URI uri = endpoint.getUri();
        int port = uri.getPort();
        
        if (port != -1) {
            client.connect(uri.getHost(), port);
        } else {
            client.connect(uri.getHost());
        }
        
        // check for connection refusal
        int reply = client.getReplyCode();
        // Positive completion means a 2xx greeting. Any other reply, such as 421, closes the
        // socket and fails the connect.
        if (!FTPReply.isPositiveCompletion(reply)) {
            client.disconnect();
            throw new ConnectionException("FTP server refused connection");
        }
        
        log.debug("Connected to {} on {}", client.getRemoteAddress(), client.getRemotePort());
        
        // Passive mode makes the client open each data connection to the server. The client resets
        // this mode on each connect, so it is set again after every successful connection.
        client.enterLocalPassiveMode();
    }
    
    @Override
    public void disconnect() throws ConnectionException {
        try {
            client.disconnect();
        } catch (IOException e) {
            throw new ConnectionException("Failed to disconnect from " + endpoint.getUri(), e);
        }
        log.debug("Disconnected from {}", endpoint.getUri());
    }
    
    @Override
    public Endpoint2 getEndpoint() {
        return endpoint;
    }
    
    /**
     * Returns the underlying FTP client associated with this 
     * endpoint connection.
     * 
     * @return the FTP client
     */
    public FTPClient getClient() {
        return client;
    }
    
}
