/*
 * Extends the base codec with interlace and intra-only flags and a list of pixel formats, which is
 * copied both when stored and when returned so callers cannot change it.
 */
package de.lanteno.media.av;

import java.util.ArrayList;
import java.util.List;

public class VideoCodec extends Codec2 {
    private final List<PixelFormat> pixelFormats;
    private final boolean interlaced;
    private final boolean intraOnly;

    VideoCodec(String drlName, String name, boolean enabled, boolean interlaced, boolean intraOnly, List<PixelFormat> pixelFormats) {
        super(drlName, name, enabled);
        this.interlaced = interlaced;
        this.intraOnly = intraOnly;
        this.pixelFormats = new ArrayList<>(pixelFormats);
    }

    public boolean isInterlaced() {
        return interlaced;
    }

    public boolean isIntraOnly() {
        return intraOnly;
    }

    public List<PixelFormat> getPixelFormats() {
        return new ArrayList<>(pixelFormats);
    }

    public static VideoCodec fromName(String drlName) {
        // The lookup result must be a VideoCodec; anything else, including a null result, ends in
        // IllegalArgumentException.
        Codec2 baseCodec = Codec2.forName(drlName);
        if (baseCodec instanceof VideoCodec) {
            return (VideoCodec) baseCodec;
        }
        throw new IllegalArgumentException(drlName + " is not a video codec");
    }
}
