/*
 * Provides media metadata to the volume cache: for an IoSource and the MediaContainer type, it
 * opens a pipeline node on the content through the injected NodeFactory, reads the node's
 * container descriptor and disposes the node again.
 */
package de.lanteno.media.av.pipeline;

import static com.google.common.base.Preconditions.checkArgument;

import de.lanteno.content.Adaptable;
import de.lanteno.content.IoSource;
import de.lanteno.volume.cache.MetaDataProvider;
import de.lanteno.media.av.streams.MediaContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts metadata from media content.
 */
public class MetadataProvider implements MetaDataProvider {

	private static final Logger logger = LoggerFactory.getLogger(MetadataProvider.class);
	private NodeFactory factory;
	/**
	 * Shared by all instances, filled once in the static initializer, and returned as is by
	 * getSupportedTypes().
	 */
	private static List<Class<?>> supportedTypes = new ArrayList<>();
	
	public MetadataProvider(NodeFactory factory) {
		this.factory = factory; 
	}
	
	@Override
	@SneakyThrows
	public <T> T getMetaData(Adaptable from, Class<T> metadataType) {

		// Both checks throw IllegalArgumentException, so a wrong source or type never reaches the
		// pipeline.
		checkArgument(from instanceof IoSource, 
				"This provider is only applicable for instances of " + IoSource.class.getName());
		
		checkArgument(MetadataProvider.supportedTypes.contains(metadataType),
				"This provider only supports metadata of type " + MetadataProvider.supportedTypes);
		
		IoSource byteSource = (IoSource) from;
		logger.debug("Extracting metadata for {}", byteSource);
		
		// Zero-size content is refused with an IOException, which @SneakyThrows lets escape
		// without a throws clause.
		if(byteSource.getSize()==0) {
			throw new IOException("cannot extract metadata from empty content " + byteSource);
		}
		
		if (metadataType.equals(MediaContainer.class)) {
			PipelineNode source = null;
			try {
				// If creation throws, source stays null and nothing is disposed; otherwise the
				// node is disposed whether reading the descriptor succeeds or not.
				source = PipelineNode.create(factory, byteSource);
				return (T) source.getDescriptor();
			} finally {
				if (source!=null) {
					source.dispose();
				}
			}
		} else {
			// Only reachable when supportedTypes holds a type other than MediaContainer, as the
			// earlier check rejects every type not in that list.
			throw new IllegalStateException("unsupported type: " + metadataType);
		}
	}

	@Override
	public List<Class<?>> getSupportedTypes() {
		return supportedTypes;
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}

	static {
		supportedTypes.add(MediaContainer.class);
	}
	
}
