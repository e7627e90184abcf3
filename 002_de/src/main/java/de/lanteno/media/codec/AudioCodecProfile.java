/*
 * Describes one audio profile of an AudioCodec, covering its sample rates and the sample formats
 * it offers, and hands both out as copies so callers cannot alter the stored values.
 */
package de.lanteno.media.codec;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;

public class AudioCodecProfile extends CodecProfileBase implements AudioFormatInfo {

    private int[] sampleRates;
    private SampleFormat[] channelLayouts;

    protected AudioCodecProfile(AudioCodec codec, String name, String description, int[] sampleRates) {
        super(codec, name, description);
        this.sampleRates = sampleRates;
        // Layouts start as every SampleFormat constant in declaration order, and only
        // setChannelLayouts narrows them.
        this.channelLayouts = SampleFormat.values();
    }

    public AudioCodec getCodec() {
        return (AudioCodec) super.getBaseCodec();
    }

    @Override
    public int[] getSampleRates() {
        // A null rate array, the builder's default, yields an empty array rather than null.
        if (sampleRates == null) {
            return new int[0];
        }
        return Arrays.copyOf(sampleRates, sampleRates.length);
    }

    @Override
    public ImmutableList<SampleFormat> getFormats() {
        return ImmutableList.copyOf(channelLayouts);
    }

    protected void setSampleRates(int[] sampleRates) {
        this.sampleRates = sampleRates;
    }

    protected void setChannelLayouts(SampleFormat[] channelLayouts) {
        this.channelLayouts = channelLayouts;
    }

    /**
     * Calling getCodec here does not recurse, because getCodec reaches the base class through
     * super.
     */
    @Override
    public Codec getBaseCodec() {
        return getCodec();
    }
}
