/*
 * Audio codec type that adds supported sample rates, bit depth and a float flag to Codec and
 * resolves registered codecs by id.
 */
package de.lanteno.media.codec;

import com.google.common.base.Preconditions;

/**
 * This class represents an audio codec.
 */
public class AudioCodec extends Codec {

    public static final int[] SAMPLE_RATES =
            { 8000, 11025, 22050, 32000, 44100, 48000, 88200, 96000, 176400, 192000 };

    private final int[] sampleRates;

    private final int bitsPerSample;

    private final boolean floatFormat;

    AudioCodec(String id, String name, int[] sampleRates, int bitsPerSample, boolean lossless, boolean floatFormat) {
        super(id, name, lossless);
        // Zero is accepted; only a negative bit depth throws IllegalArgumentException.
        Preconditions.checkArgument(bitsPerSample >= 0, "negative values for bitsPerSample not allowed: " + bitsPerSample);
        // Stored by reference and returned as is by getSampleRates, so later changes to the array
        // show in the codec.
        this.sampleRates = sampleRates;
        this.bitsPerSample = bitsPerSample;
        this.floatFormat = floatFormat;
    }

    public boolean isFloat() {
        return floatFormat;
    }

    public int[] getSampleRates() {
        return sampleRates;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public static AudioCodec fromId(String id) {
        Codec codec = getByName(id);
        // A null result from getByName also fails instanceof and leads to the exception.
        if (codec instanceof AudioCodec) {
            return (AudioCodec)codec;
        }
        throw new IllegalArgumentException(id + " is not an audio codec");
    }

}
