/*
 * Collects description, sample rates and sample formats for one FfmpegCodec and builds an
 * FfmpegEncoder from them; build returns that same encoder typed as AudioStream.
 */
package de.lanteno.ffmpeg;

import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.AudioStream;
import de.lanteno.media.av.AudioStreamBuilder;
import de.lanteno.media.av.SampleFormat;

public class FfmpegEncoderBuilder extends AudioStreamBuilder {

    private final FfmpegCodec codec;

    public FfmpegEncoderBuilder(
            FfmpegCodec codec,
            String codecName
    ) {
        super((AudioCodec) codec.getSpecification(), FfmpegCodec.LIBRARY_NAME, codecName);
        this.codec = codec;
    }

    public FfmpegCodec getCodec() {
        return codec;
    }

    public FfmpegEncoderBuilder withSampleFormats(SampleFormat... sampleFormats) {
        // Calls the superclass setter directly, so the overrides below can route here without
        // recursion; the cast holds only if that setter returns this builder.
        return (FfmpegEncoderBuilder) super.withChannelLayouts(sampleFormats);
    }

    public FfmpegEncoderBuilder withSupportedSampleRates(int... sampleRates) {
        return (FfmpegEncoderBuilder) super.withSampleRates(sampleRates);
    }

    public FfmpegEncoder buildEncoder() {
        return new FfmpegEncoder(codec, description, sampleRates, channelLayouts);
    }

    @Override
    public AudioStream build() {
        return buildEncoder();
    }

    /**
     * Sends generic setter calls through the typed ones.
     */
    @Override
    public AudioStreamBuilder withChannelLayouts(SampleFormat[] channelLayouts) {
        return withSampleFormats(channelLayouts);
    }

    @Override
    public AudioStreamBuilder withSampleRates(int[] sampleRates) {
        return withSupportedSampleRates(sampleRates);
    }

}
