/*
 * A VideoEncoder that also keeps the FfmpegCodec it was created from, so callers can reach that
 * codec through getCodecSource.
 */
package de.lanteno.ffmpeg;

import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.VideoCodec;
import de.lanteno.media.codec.VideoEncoder;

import java.util.List;

/**
 * A {@link de.lanteno.media.codec.VideoEncoder} backed by a {@link de.lanteno.ffmpeg.FfmpegCodec}.
 */
public class FFmpegCodec extends VideoEncoder {

    private final FfmpegCodec codecSource;

    protected FFmpegCodec(final FfmpegCodec source, final String name, final List<PixelFormat> pixelFormats, final boolean enabled) {
        // The source's specification must be a VideoCodec; anything else fails with
        // ClassCastException before the field is set.
        super((VideoCodec) source.getSpecification(), "ffmpeg libavcodec", name, pixelFormats, enabled); //$NON-NLS-1$
        codecSource = source;
    }

    public FfmpegCodec getCodecSource() {
        return codecSource;
    }
}
