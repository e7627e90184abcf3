/*
 * Fluent builder for AudioCodec: setters record values and build passes the inherited name and
 * description as the codec's id and name.
 */
package de.lanteno.media.codec;

public class AudioCodecBuilder extends CodecTypeBuilder {

    protected int[] sampleRates;

    protected int bitsPerSample;

    protected boolean floatFormat;

    public AudioCodecBuilder(String id, String name) {
        super(id, name);
    }

    public int[] getSampleRates() {
        return sampleRates;
    }

    /**
     * Keeps the varargs array itself, so every codec built afterwards shares it; if never called,
     * it stays null.
     */
    public AudioCodecBuilder sampleRates(int... sampleRates) {
        this.sampleRates = sampleRates;
        return this;
    }

    public AudioCodecBuilder bitsPerSample(int bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
        return this;
    }

    public AudioCodecBuilder floatFormat(boolean floatFormat) {
        this.floatFormat = floatFormat;
        return this;
    }

    /**
     * Narrows the return type so chains can continue with the audio setters.
     */
    @Override
    public AudioCodecBuilder setLossless(boolean lossless) {
        return (AudioCodecBuilder)super.setLossless(lossless);
    }

    public AudioCodec build() {
        return new AudioCodec(name, description, sampleRates, bitsPerSample, lossless, floatFormat);
    }
}
