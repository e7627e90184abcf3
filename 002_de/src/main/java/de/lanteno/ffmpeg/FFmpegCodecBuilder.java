/*
 * A builder that collects name, pixel formats and the enabled flag through the inherited
 * VideoEncoderBuilder state and produces FFmpegCodec instances tied to its FfmpegCodec source.
 */
package de.lanteno.ffmpeg;

import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.VideoCodec;
import de.lanteno.media.codec.VideoEncoder;
import de.lanteno.media.codec.VideoEncoderBuilder;

/**
 * Builder for {@link de.lanteno.ffmpeg.FFmpegCodec}.
 */
public class FFmpegCodecBuilder extends VideoEncoderBuilder {

    private final FfmpegCodec source;

    public FFmpegCodecBuilder(final FfmpegCodec source, final String name) {
        super((VideoCodec) source.getSpecification(), "ffmpeg libavcodec", name); //$NON-NLS-1$
        this.source = source;
    }

    public FFmpegCodec buildEncoder() {
        return new FFmpegCodec(source, name, pixelFormats, enabled);
    }

    public FFmpegCodecBuilder withFilters(final PixelFormat... withFilters) {
        // Calls super.setPixelFormats, not the overridden setter, which itself forwards here;
        // calling the override would recurse without end, and the same holds for withFlag and
        // setEnabled.
        super.setPixelFormats(withFilters);
        return this;
    }

    public FFmpegCodecBuilder withFlag(final boolean trellis) {
        super.setEnabled(trellis);
        return this;
    }

    /**
     * Returns the same object as buildEncoder; buildEncoder keeps the narrower FFmpegCodec return
     * type for callers that need it.
     */
    @Override
    public VideoEncoder build() {
        return buildEncoder();
    }

    @Override
    public VideoEncoderBuilder setEnabled(final boolean enabled) {
        return withFlag(enabled);
    }

    @Override
    public VideoEncoderBuilder setPixelFormats(final PixelFormat... pixelFormats) {
        return withFilters(pixelFormats);
    }
}
