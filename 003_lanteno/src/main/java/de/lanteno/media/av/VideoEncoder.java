/*
 * Pairs a video codec with an implementation's vendor, name, supported pixel formats and hardware
 * flag.
 */
package de.lanteno.media.av;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class VideoEncoder extends CodecBase {
    private final List<PixelFormat> pixelFormats;
    private final boolean hardwareAccelerated;

    protected VideoEncoder(VideoCodec vcodec, String vendor, String name, List<PixelFormat> pixelFormats, boolean hwAccelerated) {
        super(vcodec, vendor, name);
        // A null list throws NullPointerException and an empty one IllegalArgumentException, so
        // every encoder keeps at least one pixel format; the copy keeps later caller edits out.
        Preconditions.checkNotNull(pixelFormats);
        Preconditions.checkArgument(!pixelFormats.isEmpty(), "Video encoder must support at least one pixel format");
        this.hardwareAccelerated = hwAccelerated;
        this.pixelFormats = new ArrayList<>(pixelFormats);
    }

    public VideoCodec getVideoCodec() {
        // Uses super.getCodec rather than the override below, which calls this method and would
        // otherwise recurse without end.
        return (VideoCodec) super.getCodec();
    }

    public boolean isHardwareAccelerated() {
        return hardwareAccelerated;
    }

    public List<PixelFormat> getPixelFormats() {
        return pixelFormats.isEmpty() ? getVideoCodec().getPixelFormats() : pixelFormats;
    }

    @Override
    public Codec2 getCodec() {
        return getVideoCodec();
    }
}
