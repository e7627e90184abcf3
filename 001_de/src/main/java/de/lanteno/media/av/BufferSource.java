package de.lanteno.media.av;

/**
 * Source from which a caller pulls one MediaBuffer per call.
 */
public interface BufferSource {

    MediaBuffer pullBuffer();
}
