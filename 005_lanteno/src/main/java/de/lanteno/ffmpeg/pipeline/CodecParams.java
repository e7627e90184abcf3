/*
 * Holds extradata, block alignment and bit rate, and exposes them through CodecParamsView for
 * block-aligned audio codecs.
 */
package de.lanteno.ffmpeg.pipeline;

import java.nio.ByteBuffer;

import de.lanteno.media.av.params.view.CodecParamsView;

class CodecParams implements CodecParamsView {

    final int extradataSize;
    final ByteBuffer extradata;
    final int blockAlign;
    final int bitRate;

    CodecParams(int extradataSize,
                ByteBuffer extradata,
                int blockAlign,
                int bitRate) {

        this.extradataSize = extradataSize;
        this.extradata = extradata;
        this.blockAlign = blockAlign;
        this.bitRate = bitRate;
    }

    @Override
    public int getExtradataSize() {
        return extradataSize;
    }

    @Override
    public ByteBuffer getExtradata() {
        // Each call wraps the backing array in a new buffer at position zero, so one caller's
        // reads don't move another's position; the bytes themselves are shared.
        return ByteBuffer.wrap(extradata.array());
    }

    @Override
    public int getBlockAlign() {
        return blockAlign;
    }

    @Override
    public int getBitRate() {
        return bitRate;
    }
}
