/*
 * Maps the native colour range enum to and from the library's ColorRange. value() gives each
 * constant's native integer, and fromValue looks a constant up by that integer. Unspecified maps
 * to and from null, and the count sentinel has no ColorRange.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Imports;
import de.lanteno.jni.PointerHelper;
import de.lanteno.media.codec.ColorRange;

@Imports("libavutil/frame.h")
public enum AVColorRange implements IntEnum<AVColorRange> {
    AVCOL_RANGE_UNSPECIFIED,
    AVCOL_RANGE_MPEG       , // the normal 219*2^(n-8) "MPEG" YUV ranges
    AVCOL_RANGE_JPEG       , // the normal     2^n-1   "JPEG" YUV ranges
    AVCOL_RANGE_NB

    ;

    @Override
    public native int value();

    public static AVColorRange fromValue(int value) {
        return PointerHelper.enumOf(value, values());
    }

    public ColorRange toColorRange() {
        switch (this) {
            case AVCOL_RANGE_UNSPECIFIED:
                return null;
            case AVCOL_RANGE_MPEG:
                return ColorRange.MPEG;
            case AVCOL_RANGE_JPEG:
                return ColorRange.JPEG;
            default:
                // Reached only by AVCOL_RANGE_NB.
                throw new IllegalArgumentException("Unknown color range " + this);
        }
    }

    public static AVColorRange fromColorRange(ColorRange range) {
        if (range == null) {
            return AVCOL_RANGE_UNSPECIFIED;
        }
        switch (range) {
            case MPEG: return AVCOL_RANGE_MPEG;
            case JPEG: return AVCOL_RANGE_JPEG;
            default: throw new IllegalArgumentException("unknown range " + range);
        }
    }

}
