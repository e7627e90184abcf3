package de.lanteno.media.av.pipeline;

/**
 * Marker interface for the {@link AVPipeline2} elements that
 * {@link AVPipeline#getFirstElement()} returns.
 */
public interface ElementType2 extends AVPipeline2 {
    // Marker type for special pipeline elements that can be
    // attached to a pipeline.
}
