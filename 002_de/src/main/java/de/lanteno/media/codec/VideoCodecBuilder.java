/*
 * Fluent builder for VideoCodec: flags default to false, pixel formats accumulate across calls,
 * and build passes the inherited name and description as the codec's id and name.
 */
package de.lanteno.media.codec;

import java.util.ArrayList;
import java.util.List;

public class VideoCodecBuilder extends CodecTypeBuilder {

    protected boolean alpha;
    protected boolean interlacing;
    protected boolean intraOnly;
    protected boolean uncompressed;
    protected final List<PixelFormat> pixelFormats = new ArrayList<>();

    public VideoCodecBuilder(String id, String name) {
        super(id, name);
    }

    public VideoCodecBuilder setInterlacing(boolean interlacing) {
        this.interlacing = interlacing;
        return this;
    }

    public VideoCodecBuilder setIntraOnly(boolean intraOnly) {
        this.intraOnly = intraOnly;
        return this;
    }

    public VideoCodecBuilder setUncompressed(boolean uncompressed) {
        this.uncompressed = uncompressed;
        return this;
    }

    public VideoCodecBuilder setAlpha(boolean alpha) {
        this.alpha = alpha;
        return this;
    }

    /**
     * A null array is ignored; null elements and duplicates are added as they are.
     */
    public VideoCodecBuilder addPixelFormats(PixelFormat... pixelFormats) {
        if (pixelFormats != null) {
            for (PixelFormat pixelFormat : pixelFormats) {
                this.pixelFormats.add(pixelFormat);
            }
        }
        return this;
    }

    /**
     * Narrowed return type keeps chains on this builder.
     */
    @Override
    public VideoCodecBuilder setLossless(boolean lossless) {
        return (VideoCodecBuilder)super.setLossless(lossless);
    }

    /**
     * VideoCodec copies the list, so formats added after build do not reach codecs already built;
     * the builder can build again.
     */
    public VideoCodec build() {
        return new VideoCodec(name, description, lossless, alpha, interlacing, pixelFormats, intraOnly);
    }

}
