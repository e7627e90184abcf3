/*
 * Fluent builder for FfmpegEncoder. It keeps the CodecId next to the generic EncoderBuilder state,
 * and each setter returns this type so that chained calls end in a typed build().
 */
package de.lanteno.ffmpeg;

import de.lanteno.media.av.Encoder;
import de.lanteno.media.av.EncoderBuilder;
import de.lanteno.media.av.EncoderFilter;
import de.lanteno.media.av.VideoCodec;

public class FfmpegEncoderBuilder extends EncoderBuilder {

    private final CodecId codec;

    public FfmpegEncoderBuilder(CodecId codec, String user) {
        super((VideoCodec) codec.getCodec(), "ffmpeg libavcodec", user);
        this.codec = codec;
    }

    public FfmpegEncoder build() {
        return new FfmpegEncoder(codec, identifier, filters, flag);
    }

    /**
     * Calls the superclass body through super because withFiltersBase below routes back here;
     * without super the pair would recurse forever. withFlag and withFlagBase follow the same
     * pattern.
     */
    public FfmpegEncoderBuilder withFilters(EncoderFilter... filters) {
        super.withFiltersBase(filters);
        return this;
    }

    public FfmpegEncoderBuilder withFlag(boolean flag) {
        super.withFlagBase(flag);
        return this;
    }

    @Override
    public Encoder buildAsBase() {
        return build();
    }

    @Override
    public EncoderBuilder withFlagBase(boolean flag) {
        return withFlag(flag);
    }

    @Override
    public EncoderBuilder withFiltersBase(EncoderFilter[] filters) {
        return withFilters(filters);
    }

}
