package de.lanteno.media.av.pipeline;

/**
 * Marks an element that ends a pipeline, the last one that buffers are pulled through.
 */
public interface Sink
{
}
