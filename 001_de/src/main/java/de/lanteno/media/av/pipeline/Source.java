package de.lanteno.media.av.pipeline;

/**
 * Marks the element that starts a pipeline; a pipeline holds one, as its first element.
 */
public interface Source
{
}
