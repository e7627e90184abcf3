package de.lanteno.apple.bin;

import de.lanteno.apple.clip.AlphaType;
import de.lanteno.apple.clip.SampleType;

/**
 * Format of one track of a MediaItem: either picture values (width, height, alpha) or sound
 * values (sample type, rate, channel count). The values of the other kind stay 0 or null.
 */
public class TrackFormat {

    private final int width;
    private final int height;
    private final AlphaType alphaType;
    private final SampleType sampleType;
    private final int sampleRate;
    private final int channelCount;

    private TrackFormat(int width, int height, AlphaType alphaType, SampleType sampleType, int sampleRate, int channelCount) {
        this.width = width;
        this.height = height;
        this.alphaType = alphaType;
        this.sampleType = sampleType;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    static TrackFormat of(int width, int height, AlphaType alphaType) {
        return new TrackFormat(width, height, alphaType, null, 0, 0);
    }

    static TrackFormat of(SampleType sampleType, int sampleRate, int channelCount) {
        return new TrackFormat(0, 0, null, sampleType, sampleRate, channelCount);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public AlphaType getAlphaType() {
        return alphaType;
    }

    public SampleType getSampleType() {
        return sampleType;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }
}
