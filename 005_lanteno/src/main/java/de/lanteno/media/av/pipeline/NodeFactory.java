/*
 * Builds the pipeline node that reads media from one byte source.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.resource.ByteSource;

public interface NodeFactory {

	PipelineNode create(ByteSource info);
}
