package de.lanteno.media.av.stream.properties;

import java.nio.ByteBuffer;

/**
 * The WAVEFORMATEX values of a Windows Media audio stream: its extradata with block alignment and
 * bit rate, which its decoder and muxer need together.
 */
public final class WaveFormatData {

    private final ByteBuffer extraData;
    private final int blockAlign;
    private final long bitRate;

    public WaveFormatData(ByteBuffer extraData, int blockAlign, long bitRate) {
        this.extraData = extraData;
        this.blockAlign = blockAlign;
        this.bitRate = bitRate;
    }

    /**
     * @return a new view of the extradata, so that readers don't share a position
     */
    public ByteBuffer getExtraData() {
        return extraData.duplicate();
    }

    public int getBlockAlign() {
        return blockAlign;
    }

    public long getBitRate() {
        return bitRate;
    }
}
