/*
 * Builds FfmpegAudioEncoder instances, keeping the FfmpegCodec next to the inherited profile
 * fields and returning itself from the sample setters for chaining. The overridden base setters
 * route through the with methods, which call the base implementations, so both styles store the
 * same values.
 */
package de.lanteno.ffmpeg;

import de.lanteno.media.codec.AudioCodec;
import de.lanteno.media.codec.AudioCodecProfile;
import de.lanteno.media.codec.AudioCodecProfileBuilder;
import de.lanteno.media.codec.SampleFormat;

public class FfmpegAudioEncoderBuilder extends AudioCodecProfileBuilder {

    private final FfmpegCodec codec2;

    public FfmpegAudioEncoderBuilder(FfmpegCodec codec, String description) {
        super((AudioCodec) codec.getSpecification(), FfmpegCodec.VENDOR, description);
        this.codec2 = codec;
    }

    public FfmpegCodec getCodec() {
        return codec2;
    }

    public FfmpegAudioEncoderBuilder withSampleRates(int... sampleRates) {
        return (FfmpegAudioEncoderBuilder) super.setSampleRates(sampleRates);
    }

    public FfmpegAudioEncoderBuilder withSampleFormats(SampleFormat... sampleFormats) {
        return (FfmpegAudioEncoderBuilder) super.setSampleFormats(sampleFormats);
    }

    /**
     * Passes the inherited description, sampleRates and sampleFormats as they stand; any still
     * null are loaded from libavcodec later by the encoder.
     */
    public FfmpegAudioEncoder build2() {
        return new FfmpegAudioEncoder(codec2, description, sampleRates, sampleFormats);
    }

    @Override
    public AudioCodecProfile build() {
        return build2();
    }

    @Override
    public AudioCodecProfileBuilder setSampleFormats(
            SampleFormat[] sampleFormats) {
        return withSampleFormats(sampleFormats);
    }

    @Override
    public AudioCodecProfileBuilder setSampleRates(int[] sampleRates) {
        return withSampleRates(sampleRates);
    }
}
