/*
 * Records the URI, settings and owning factory of one FTP destination. createConnection makes a
 * fresh FtpConnection on each call. createSession opens an FtpFilesystem volume over a given
 * connection, so the volume's operations go through that connection's client.
 */
package de.lanteno.media.components.upload.ftp;

import com.google.common.base.Preconditions;

import de.lanteno.content.Volume;
import de.lanteno.media.components.remote.ftp.FtpFilesystem;
import de.lanteno.media.components.upload.Connection;
import de.lanteno.media.components.upload.Endpoint2;
import de.lanteno.media.components.upload.ProtocolFactory;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Represents a FTP endpoint to which files can be uploaded.
 *
 */
public class FtpEndpoint extends Endpoint2 {
    
    private final static org.slf4j.Logger log = LoggerFactory.getLogger(Endpoint2.class);
    
    private URI uri;
    private Map<String, Object> properties;
    private FtpConnector provider;
    
    /**
     * Construct an instance representing the given endpoint. 
     * 
     * @param uri the endpoint uri
     * @param properties the endpoint properties
     * @param provider the endpoint provider
     */
    public FtpEndpoint(URI uri, Map<String, Object> properties, FtpConnector provider) {
        // The settings map is kept as given; FtpConnection reads its username and password entries
        // at login.
        this.uri = uri;
        this.properties = properties;
        this.provider = provider;
    }
    
    @Override
    public Connection createConnection(@Nonnull Map<String, Object> properties) {
    	Preconditions.checkNotNull(properties, "properties must not be null");
    	return new FtpConnection(this, properties);
    }
    
    @Override
    public Volume createSession(@Nonnull Connection connection) {
        try {
            // The connection must be an FtpConnection; any other type makes this cast throw
            // ClassCastException.
            return FtpFilesystem.open(uri, (FtpConnection) connection);
        } catch (IOException e) {
            // An IOException while opening the volume is logged without its cause and turned into
            // a null return, so callers get null rather than an exception.
            log.debug("Failed to create volume");
            return null;
        }
    }
    
    @Override
    public ProtocolFactory getFactory() {
        return provider;
    }
    
    @Override
    public Map<String, Object> getSettings() {
        return properties;
    }
    
    @Override
    public URI getUri() {
        return uri;
    }
}
