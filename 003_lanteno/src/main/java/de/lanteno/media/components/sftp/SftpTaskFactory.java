/*
 * Creates SFTP upload tasks and endpoints for the protocol that built it. Endpoints receive this
 * factory as their own, so SftpComponent.getFactory() leads back here and getProtocol() leads on
 * to the provider.
 */
package de.lanteno.media.components.sftp;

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

public class SftpTaskFactory implements ProtocolFactory {

    private Protocol provider;

    public SftpTaskFactory(Protocol protocol) {
        this.provider = protocol;
    }

    @Override
    public UploadTask createUploadTask(List<UploadItem> items,
            Connection connection,
            Path2 destination,
            @Nonnull Map<String, Object> properties,
            AtomicReference<ActivityDescriptor> descriptor) {
        Preconditions.checkNotNull(properties, "properties must not be null");
        // The activity descriptor is not passed on. The connection must be an SftpConnection or
        // the cast throws ClassCastException. It should already be connected, because the task
        // reads the SFTP client in its constructor.
        return new SftpUploadTask(items, (SftpConnection) connection,
                destination, properties);
    }

    @Override
    public Endpoint2 createEndpoint(URI uri,
            @Nonnull Map<String, Object> properties) {
        Preconditions.checkNotNull(properties, "properties must not be null");
        // Passing this makes the new endpoint report this factory as its own.
        return new SftpComponent(uri, properties, this);
    }

    @Override
    public Protocol getProtocol() {
        return provider;
    }
}
