/*
 * Contract for anything that can report a ready buffer and hand it out.
 */
package de.lanteno.media.av.audiomapping;

import de.lanteno.media.codec.MediaBuffer;

interface BufferSource {
    boolean hasReadyBuffer();

    MediaBuffer takeBuffer();
}
