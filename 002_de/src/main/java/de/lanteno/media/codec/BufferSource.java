/*
 * Supplies a media buffer each time pullBuffer is called.
 */
package de.lanteno.media.codec;

import de.lanteno.media.av.MediaBuffer;

public interface BufferSource {

    MediaBuffer pullBuffer();
}
