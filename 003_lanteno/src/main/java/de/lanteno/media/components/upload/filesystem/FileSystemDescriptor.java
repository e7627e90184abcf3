/*
 * Describes the filesystem protocol by its id, display name and single file scheme. On each call
 * it hands out a new FileSystemConnector or FileSystemEndpointSerializer bound to this descriptor.
 */
package de.lanteno.media.components.upload.filesystem;

import com.google.common.base.Preconditions;

import de.lanteno.media.components.upload.EndpointSerializer;
import de.lanteno.media.components.upload.Protocol;
import de.lanteno.media.components.upload.ProtocolFactory;

import jakarta.annotation.Nonnull;

import java.util.Map;

/**
 * Descriptor for FILE endpoints.
 *
 */
public class FileSystemDescriptor implements Protocol {
	
	@Override
	public ProtocolFactory createFactory(@Nonnull Map<String, Object> configuration) {
		Preconditions.checkNotNull(configuration, "config must not be null");
		// Only a null configuration is rejected; the configuration's entries are not read.
		return new FileSystemConnector(this);
	}
	
	@Override
	public String getId() {
		return "FileSystem";
	}
	
	@Override
	public String getDisplayName() {
		return "file";
	}
	
	@Override
	public String[] getSupportedSchemes() {
		return new String[] { "file" };
	}
	
	@Override
	public EndpointSerializer getSerializer() {
		return new FileSystemEndpointSerializer(this);
	}
	
}
