package de.lanteno.red;

/**
 * Number of audio blocks of a clip and the largest block size, as {@link Clip#audioBlockInfo()} reads them.
 */
public class AudioBlockInfo {

    public final long blockCount;
    public final long maxSize;

    AudioBlockInfo(long blockCount, long maxSize) {
        this.blockCount = blockCount;
        this.maxSize = maxSize;
    }

    @Override
    public String toString() {
        return String.format("[noAudioBlocks: %d, maximumSize: %d]", blockCount, maxSize);
    }
}
