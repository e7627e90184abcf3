/*
 * Collects pixel formats and an enabled flag, which defaults to false, and builds a VideoEncoder
 * for the codec, provider and name given at construction.
 */
package de.lanteno.media.codec;

import java.util.ArrayList;
import java.util.List;

public class VideoEncoderBuilder {

    protected final List<PixelFormat> pixelFormats = new ArrayList<>();

    protected final VideoCodec codec;
    protected final String provider;
    protected final String name;
    protected boolean enabled;

    public VideoEncoderBuilder(VideoCodec codec, String provider, String name) {
        this.codec = codec;
        this.provider = provider;
        this.name = name;
    }

    /**
     * A null array is skipped; elements are appended in order, duplicates included.
     */
    public VideoEncoderBuilder addPixelFormats(PixelFormat... pixelFormats) {
        if (pixelFormats != null) {
            for (PixelFormat pixelFormat : pixelFormats) {
                this.pixelFormats.add(pixelFormat);
            }
        }
        return this;
    }

    public VideoEncoderBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Throws IllegalArgumentException if no format was added; the encoder copies the list.
     */
    public VideoEncoder build() {
        return new VideoEncoder(codec, provider, name, pixelFormats, enabled);
    }
}
