/*
 * Encoder builder for one libavcodec codec id that produces FfmpegCodec2 instances bound to the
 * same owner, routing the base builder's setters through its own chaining wrappers.
 */
package de.lanteno.ffmpeg;

import de.lanteno.media.av.MediaFormats;
import de.lanteno.media.av.Encoder;
import de.lanteno.media.av.EncoderBuilder;
import de.lanteno.media.av.PixelFormat;

public class FfmpegCodecBuilder extends EncoderBuilder {
    private final FfmpegCodec owner;

    public FfmpegCodecBuilder(FfmpegCodec owner,
            String avCodecId) {
        super((MediaFormats) owner.getSpecification(), "ffmpeg libavcodec", avCodecId);
        this.owner = owner;
    }

    /**
     * Uses the name, pixel formats and flag collected by the base builder.
     */
    public FfmpegCodec2 build() {
        return new FfmpegCodec2(owner, name, pixelFormats, flag);
    }

    public FfmpegCodecBuilder addFlags(PixelFormat... flags) {
        super.addPixelFormats(flags);
        return this;
    }

    public FfmpegCodecBuilder withFlag(boolean flag) {
        super.setFlag(flag);
        return this;
    }

    @Override
    public Encoder buildEncoder() {
        return build();
    }

    /**
     * This cannot recurse, because withFlag calls super.setFlag and not this override;
     * addPixelFormats pairs with addFlags in the same way.
     */
    @Override
    public EncoderBuilder setFlag(boolean flag) {
        return withFlag(flag);
    }

    @Override
    public EncoderBuilder addPixelFormats(PixelFormat[] flags) {
        return addFlags(flags);
    }
}
