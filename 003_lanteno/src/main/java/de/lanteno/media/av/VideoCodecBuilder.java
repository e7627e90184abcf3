/*
 * Collects settings for a VideoCodec through chained setters and creates it in build; both flags
 * default to false and the pixel format list starts empty.
 */
package de.lanteno.media.av;

import java.util.ArrayList;
import java.util.List;

public class VideoCodecBuilder extends CodecBuilder {
    protected final List<PixelFormat> pixelFormats = new ArrayList<>();
    protected boolean interlaced;
    protected boolean intraOnly;

    public VideoCodecBuilder(String drlName, String name) {
        super(drlName, name);
    }

    public VideoCodecBuilder setIntraOnly(boolean intraOnly) {
        this.intraOnly = intraOnly;
        return this;
    }

    public VideoCodecBuilder setInterlaced(boolean interlaced) {
        this.interlaced = interlaced;
        return this;
    }

    public VideoCodecBuilder addPixelFormats(PixelFormat... pixelFormats) {
        // A null array is ignored; null elements and duplicates are added as given, and repeated
        // calls append.
        if (pixelFormats != null) {
            for (PixelFormat pixelFormat : pixelFormats) {
                this.pixelFormats.add(pixelFormat);
            }
        }
        return this;
    }

    public VideoCodecBuilder withEnabled(boolean f) {
        // The cast holds only if the base setter returns this builder; the override below
        // delegates here so chained calls keep the VideoCodecBuilder type.
        return (VideoCodecBuilder) super.setEnabled(f);
    }

    public VideoCodec build() {
        // VideoCodec copies the list, so formats added after build do not reach an already built
        // codec.
        return new VideoCodec(drlName, name, enabled, interlaced, intraOnly, pixelFormats);
    }

    @Override
    public CodecBuilder setEnabled(boolean f) {
        return withEnabled(f);
    }
}
