package de.lanteno.media.components.thumbnail;

/**
 * A filter that a thumbnail run applies to the frames it takes; the settings carry them in order.
 */
public interface ThumbnailFilter {
}
