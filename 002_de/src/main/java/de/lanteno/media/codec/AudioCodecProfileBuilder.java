/*
 * Gathers the arguments for an AudioCodecProfile through chained setters; build then calls the
 * profile's protected constructor, which it can reach because both classes share a package.
 */
package de.lanteno.media.codec;

public class AudioCodecProfileBuilder {

    protected final AudioCodec codec;
    protected final String name;
    protected final String description;
    protected int[] sampleRates;
    protected SampleFormat[] channelLayouts;

    public AudioCodecProfileBuilder(AudioCodec codec, String name, String description) {
        this.codec = codec;
        this.name = name;
        this.description = description;
    }

    public int[] getSampleRates() {
        return sampleRates;
    }

    public SampleFormat[] getChannelLayouts() {
        return channelLayouts;
    }

    /**
     * Varargs: a literal list such as setSampleRates(44100, 48000) makes a fresh array, but an
     * int[] passed in is stored itself, and build hands that same reference to the profile.
     */
    public AudioCodecProfileBuilder setSampleRates(int... sampleRates) {
        this.sampleRates = sampleRates;
        return this;
    }

    public AudioCodecProfileBuilder setChannelLayouts(SampleFormat... channelLayouts) {
        this.channelLayouts = channelLayouts;
        return this;
    }

    public AudioCodecProfile build() {
        return new AudioCodecProfile(codec, name, description, sampleRates);
    }
}
