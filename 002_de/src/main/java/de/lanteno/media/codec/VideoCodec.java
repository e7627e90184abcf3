package de.lanteno.media.codec;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a video codec.
 */
public class VideoCodec extends Codec {

    private final List<PixelFormat> pixelFormats;

    private final boolean alpha;

    private final boolean interlacing;

    private final boolean intraOnly;

    VideoCodec(String id, String name, boolean lossless, boolean alpha, boolean interlacing, List<PixelFormat> pixelFormats,
            boolean intraOnly) {
        super(id, name, lossless);
        this.intraOnly = intraOnly;
        this.alpha = alpha;
        this.interlacing = interlacing;
        // Copied so later changes to the builder's list do not reach this codec.
        this.pixelFormats = new ArrayList<>(pixelFormats);
    }

    /**
     * @return true, if the codec supports encoding alpha channel, otherwise false
     */
    public boolean supportsAlpha() {
        return alpha;
    }

    public boolean supportsInterlacing() {
        return interlacing;
    }

    /**
     * @return true, if every frame of the codec is a key frame
     */
    public boolean isIntraOnly() {
        return intraOnly;
    }

    /**
     * Get a list of pixel formats supported by a video codec.
     *
     * @return a copy of the list of supported pixel formats.
     */
    public List<PixelFormat> getPixelFormats() {
        return new ArrayList<>(pixelFormats);
    }

    /**
     * Throws IllegalArgumentException when the id names a non-video codec, and also when the
     * lookup yields null, since instanceof is false for null.
     */
    public static VideoCodec fromId(String id) {
        Codec codec = getByName(id);
        if (codec instanceof VideoCodec) {
            return (VideoCodec)codec;
        }
        throw new IllegalArgumentException(id + " is not a video codec");
    }
}
