/*
 * Immutable value holding the WMA settings read back from an opened encoder context: the extradata
 * and its size, block align and bit rate.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.media.av.info.extra.WmaConfigInfo;

import java.nio.ByteBuffer;

final class WmaConfig implements WmaConfigInfo {
    final int extradataSize;
    final ByteBuffer extradata;
    final int blockAlign;
    /**
     * Taken from the codec context when the encoder created this value; the decoder applies it
     * together with block align.
     */
    final int bitRate;

    WmaConfig(int extradataSize, ByteBuffer extradata, int blockAlign, int bitRate) {
        this.extradataSize = extradataSize;
        this.extradata = extradata;
        this.blockAlign = blockAlign;
        this.bitRate = bitRate;
    }

    @Override public int getExtradataSize() {
        return extradataSize;
    }

    @Override public ByteBuffer getExtradata() {
        return extradata;
    }

    @Override public int getBlockAlign() {
        return blockAlign;
    }

    @Override public int getBitRate() {
        return bitRate;
    }
}
