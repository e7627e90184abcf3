/*
 * Describes the "FileSystem" protocol for the file scheme and creates its factory and serializer;
 * each call returns a new instance linked back to this protocol.
 */
package de.lanteno.media.components.endpoint.filesystem;

import com.google.common.base.Preconditions;

import de.lanteno.media.components.endpoint.EndpointFactory;
import de.lanteno.media.components.endpoint.EndpointSerializer;
import de.lanteno.media.components.endpoint.Protocol;

import java.util.Map;

import javax.annotation.Nonnull;

public class FileSystemProtocol implements Protocol {
    @Override
    public EndpointFactory createFactory(@Nonnull Map<String, Object> properties) {
        // The map must be non-null but is not otherwise used; the factory gets only this protocol.
        Preconditions.checkNotNull(properties, "config must not be null");
        return new FileSystemEndpointType(this);

    }

    @Override
    public String getName() {
        return "FileSystem";
    }

    @Override
    public String getLabel() {
        return "file";
    }

    @Override
    public String[] getSchemes() {
        return new String[] {"file"};
    }

    @Override
    public EndpointSerializer getSerializer() {
        return new FileSystemEndpointSerializer(this);
    }
}
