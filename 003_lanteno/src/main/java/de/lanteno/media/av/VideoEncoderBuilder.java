/*
 * Gathers pixel formats and a hardware flag for a VideoEncoder and builds it with the codec,
 * vendor and name fixed at construction.
 */
package de.lanteno.media.av;

import java.util.ArrayList;
import java.util.List;

public class VideoEncoderBuilder {
    protected final List<PixelFormat> pixelFormats = new ArrayList<>();

    protected final VideoCodec codec;
    protected final String vendor;
    protected final String name;
    /**
     * Stays false when setHardwareAccelerated is never called.
     */
    protected boolean hardwareAccelerated;

    public VideoEncoderBuilder(VideoCodec codec, String vendor, String name) {
        this.codec = codec;
        this.vendor = vendor;
        this.name = name;
    }

    public VideoEncoderBuilder addPixelFormats(PixelFormat... pixelFormats) {
        if (pixelFormats != null) {
            for (PixelFormat pixelFormat : pixelFormats) {
                this.pixelFormats.add(pixelFormat);
            }
        }
        return this;
    }

    public VideoEncoderBuilder setHardwareAccelerated(boolean hardwareAccelerated) {
        this.hardwareAccelerated = hardwareAccelerated;
        return this;
    }

    /**
     * Fails with IllegalArgumentException if no pixel format was added, since VideoEncoder rejects
     * an empty list.
     */
    public VideoEncoder build() {
        return new VideoEncoder(codec, vendor, name, pixelFormats, hardwareAccelerated);
    }
}
