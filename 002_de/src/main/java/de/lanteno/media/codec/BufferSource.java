package de.lanteno.media.codec;

/**
 * Source from which a caller pulls one MediaBuffer per call.
 */
public interface BufferSource {

    MediaBuffer pullBuffer();
}
