package de.lanteno.media.av.pipeline;

import de.lanteno.content.InputSource2;

/**
 * Creates a pipeline for a basic {@link InputSource2}.
 * Linked items are handled by {@link Pipeline#createPipeline(PipelineFactory, InputSource2)}.
 */
public interface PipelineFactory {
    /**
     * createPipeline calls this only for sources that are not LinkedItem.
     */
    Pipeline create(InputSource2 src);
}
