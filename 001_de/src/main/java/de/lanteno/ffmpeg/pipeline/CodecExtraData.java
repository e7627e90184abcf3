/*
 * Holds codec setup bytes together with block alignment and bit rate, and serves them through
 * PacketData.
 */
package de.lanteno.ffmpeg.pipeline;

import java.nio.ByteBuffer;

import de.lanteno.media.av.streams.properties.PacketData;

class CodecExtraData implements PacketData {

    final int extraDataSize;
    final ByteBuffer extraData;
    final int blockAlign;
    final int bitRate;

    CodecExtraData(int extraDataSize, ByteBuffer extraData, int blockAlign, int bitRate) {
        this.extraDataSize = extraDataSize;
        this.extraData = extraData;
        this.blockAlign = blockAlign;
        this.bitRate = bitRate;
    }

    @Override
    public int getExtraDataSize() {
        return extraDataSize;
    }

    @Override
    public ByteBuffer getExtraData() {
        // Each call wraps the whole backing array in a new buffer, so a caller moving its position
        // does not affect later reads. extraData must be array-backed.
        return ByteBuffer.wrap(extraData.array());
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
