/*
 * Creates FTP endpoints and upload tasks for one protocol descriptor. createEndpoint only records
 * the URI, the settings and this factory in an FtpEndpoint and does not contact the server.
 * createUploadTask wraps the items and an FtpConnection in an FtpUploadTask, which sends its
 * commands through that connection's client.
 */
package de.lanteno.media.components.upload.ftp;

import com.google.common.base.Preconditions;

import de.lanteno.content.Path2;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.upload.Connection;
import de.lanteno.media.components.upload.Endpoint2;
import de.lanteno.media.components.upload.Protocol;
import de.lanteno.media.components.upload.ProtocolFactory;
import de.lanteno.media.components.upload.UploadItem;
import de.lanteno.media.components.upload.UploadTask;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Constructs endpoints and tasks for FTP endpoints.
 *
 */
public class FtpConnector implements ProtocolFactory {
    
    private Protocol descriptor;
    
    /**
     * Constructs an instance with the given descriptor.
     * 
     * @param descriptor the protocol descriptor
     */
    public FtpConnector(Protocol descriptor) {
        this.descriptor = descriptor;
    }
    
    @Override
    public UploadTask createUploadTask(
            List<UploadItem> items, 
            Connection connection, 
            Path2 path, 
            @Nonnull Map<String, Object> options, 
            AtomicReference<ActivityDescriptor> descriptor) {
        Preconditions.checkNotNull(options, "properties must not be null");
        // The connection must be an FtpConnection, as created by FtpEndpoint; any other type makes
        // this cast throw ClassCastException.
        return new FtpUploadTask(items, (FtpConnection) connection, path, options);
    }

	@Override
	public Endpoint2 createEndpoint(URI uri, @Nonnull Map<String, Object> properties) {
		Preconditions.checkNotNull(properties, "properties must not be null");
		// Neither the URI nor the settings are checked here beyond the null test above.
		return new FtpEndpoint(uri, properties, this);
	}
	
    @Override
    public Protocol getProtocol() {
    	return descriptor;
    }
}
