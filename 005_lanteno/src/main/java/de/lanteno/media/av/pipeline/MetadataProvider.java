/*
 * Supplies media metadata for content resources. It opens a pipeline node on the content, reads
 * the node's metadata and disposes the node again. MediaMetadata is the only offered type, and the
 * type list is shared by all instances.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.stream.MediaMetadata;
import de.lanteno.resource.Content;
import de.lanteno.resource.Resource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataProvider implements de.lanteno.volume.MetaDataProvider {

	private static final Logger LOG = LoggerFactory.getLogger(MetadataProvider.class);

	private NodeFactory factory;

	private static List<Class<?>> supportedTypes = new ArrayList<>();
	static {
		supportedTypes.add(MediaMetadata.class);
	}

	public MetadataProvider(NodeFactory factory) {
		this.factory = factory;
	}
	
	/**
	 * SneakyThrows lets the IOException for empty content leave this method without a throws
	 * clause.
	 */
	@SneakyThrows
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getMetaData(Resource content, Class<T> type) {
		// A wrong resource kind or metadata type fails with IllegalArgumentException before any
		// node is built.
		Preconditions.checkArgument(content instanceof Content,  "This provider is only applicable for instances of " + Content.class.getName());
		Preconditions.checkArgument(supportedTypes.contains(type), "This provider only supports metadata of type " + supportedTypes);
		
		Content realContent = (Content)content;
		LOG.debug("Extracting metadata for {}", content);
		
		if (realContent.getLength() == 0) {
			throw new IOException("cannot extract metadata from empty content " + realContent);
		}
		
		if (type.equals(MediaMetadata.class)) {
			PipelineNode source = null;
			try {
				source = PipelineNode.create(factory, realContent);
				return (T)source.getMetadata();
			} finally {
				// The node is disposed even when reading metadata throws. If creation itself
				// fails, source is still null and nothing is disposed.
				if (source != null) {
					source.dispose();
				}
			}
		}
		
		// Reached only when a type passes the supported check but has no branch above.
		throw new IllegalStateException("unsupported type: " + type);
	}

	@Override
	public List<Class<?>> getSupportedTypes() {
		return supportedTypes;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
