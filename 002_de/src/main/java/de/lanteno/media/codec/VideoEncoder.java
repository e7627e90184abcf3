/*
 * Describes one encoder for a VideoCodec from a named provider, with its own pixel format list and
 * an enabled flag.
 */
package de.lanteno.media.codec;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class VideoEncoder extends CodecDescriptor {

    private final List<PixelFormat> pixelFormats;

    private final boolean enabled;

    protected VideoEncoder(VideoCodec codec, String provider, String name, List<PixelFormat> pixelFormats, boolean enabled) {
        super(codec, provider, name);
        Preconditions.checkNotNull(pixelFormats);
        // Null or empty lists are rejected, so every encoder lists at least one format.
        Preconditions.checkArgument(!pixelFormats.isEmpty(), "Video encoder must support at least one pixel format");
        this.enabled = enabled;
        this.pixelFormats = new ArrayList<>(pixelFormats);
    }

    @Override
    public VideoCodec getCodec() {
        return (VideoCodec) super.getCodec();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<PixelFormat> getPixelFormats() {
        // Returns the internal list itself, so changes made by callers show in the encoder.
        return pixelFormats.isEmpty() ? getCodec().getPixelFormats() : pixelFormats;
    }

}
