/*
 * Describes one SFTP endpoint: it keeps the target URI, its settings map and the factory that made
 * it. It creates unconnected SftpConnection objects bound to itself, and opens an SftpFilesystem
 * volume over such a connection.
 */
package de.lanteno.media.components.sftp;

import de.lanteno.content.Volume;
import de.lanteno.media.components.remote.sftp.SftpFilesystem;
import de.lanteno.media.components.upload.Connection;
import de.lanteno.media.components.upload.Endpoint2;
import de.lanteno.media.components.upload.ProtocolFactory;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpComponent extends Endpoint2 {
    private static final Logger LOG = LoggerFactory.getLogger(SftpComponent.class);

    private URI uri;
    private Map<String, Object> properties;
    private SftpTaskFactory factory;

    public SftpComponent(URI uri, Map<String, Object> properties,
            SftpTaskFactory factory) {
        this.uri = uri;
        this.properties = properties;
        this.factory = factory;
    }

    @Override
    public Connection createConnection(@Nonnull Map<String, Object> settings) {
        // The connection keeps a back-reference to this component, from which it later reads the
        // URI and credentials.
        return new SftpConnection(this, settings);
    }

    @Override
    public Volume createSession(@Nonnull Connection connection) {
        // The connection must be an SftpConnection, otherwise the cast throws ClassCastException.
        return SftpFilesystem.open(uri, (SftpConnection) connection);
    }

    @Override
    public ProtocolFactory getFactory() {
        return factory;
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
