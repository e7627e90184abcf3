/*
 * Factory for file-system endpoints and uploaders under one protocol. createEndpoint opens a
 * FileVolume at the directory named by a file URI and wraps it in a FileSystemEndpoint that points
 * back to this factory. createUploader builds a FileSystemUploader, which needs a connection
 * created by such an endpoint.
 */
package de.lanteno.media.components.endpoint.filesystem;

import com.google.common.base.Preconditions;

import de.lanteno.file.FileVolume;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.EndpointException;
import de.lanteno.media.components.endpoint.EndpointFactory;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.media.components.endpoint.Uploader;
import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.UploadItem;
import de.lanteno.content.FsPath;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

public class FileSystemEndpointType implements EndpointFactory {
    private Protocol protocol;

    public FileSystemEndpointType(Protocol protocol) {
        this.protocol = protocol;
    }


    @Override
    public Uploader createUploader(List<UploadItem> uploadItem, Connection connection,
                                   FsPath location,
                                   @Nonnull Map<String, Object> options,
                                   AtomicReference<ActivityDescriptor> descriptor) {
        Preconditions.checkNotNull(options, "properties must not be null");
        // The cast throws ClassCastException for a connection that is not a
        // FileSystemEndpointConfig; the descriptor argument is not passed on.
        return new FileSystemUploader(uploadItem,
                (FileSystemEndpointConfig) connection,
                location,
                options);
    }

    @Override
    @SneakyThrows
    public Endpoint createEndpoint(URI uri, @Nonnull Map<String, Object> properties) {
        Preconditions.checkNotNull(properties, "properties must not be null");
        try {
            // new File(URI) throws IllegalArgumentException unless the URI is an absolute,
            // hierarchical file URI without authority, query or fragment; that and any failure of
            // FileVolume.open become an EndpointException.
            return new FileSystemEndpoint(FileVolume.open(new File(uri)), properties, this);
        } catch (Exception e) {
            throw new EndpointException("Failed to create endpoint", e);
        }
    }

    @Override
    public Protocol getProtocol() {
        return protocol;
    }
}
