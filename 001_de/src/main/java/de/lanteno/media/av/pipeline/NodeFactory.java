/*
 * Builds one PipelineNode for each single byte source in PipelineNode's builders.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.content.ByteSource;

public interface NodeFactory {
	
	PipelineNode create(ByteSource byteSource);

}
