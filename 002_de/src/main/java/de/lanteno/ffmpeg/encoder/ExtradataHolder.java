/*
 * Holds the encoder's extradata bytes and their size as a BufferView attached to the output track.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.ffmpeg.buffer.BufferView;

import java.nio.ByteBuffer;

class ExtradataHolder implements BufferView {
    final int extradataSize;
    final ByteBuffer extradata;
    final AudioEncoder owner;

    ExtradataHolder(AudioEncoder owner, int extradataSize, ByteBuffer extradata) {
        this.owner = owner;
        this.extradataSize = extradataSize;
        this.extradata = extradata;
    }

    /**
     * Returns the byte count, not a position; the decoder's fallback extradata branch uses this
     * value as the length.
     */
    @Override public int getOffset() {
        return extradataSize;
    }

    @Override public ByteBuffer getBuffer() {
        return extradata;
    }
}
