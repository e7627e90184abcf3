/*
 * Mirrors the native color range enum and converts it to and from the media layer's ColorRange2.
 * fromValue maps native ints to constants. toColorRange maps MPEG and JPEG and yields null for
 * anything else. fromColorRange maps back, and null or unmatched input becomes
 * AVCOL_RANGE_UNSPECIFIED, so it never returns null.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.ColorRange2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Include(header = "libavutil/frame.h")
public enum AVColorRange
    implements IntEnum<AVColorRange> {

    AVCOL_RANGE_UNSPECIFIED,
    AVCOL_RANGE_MPEG,   ///< the normal 219*2^(n-8) "MPEG" YUV ranges
    AVCOL_RANGE_JPEG,   ///< the normal     2^n-1   "JPEG" YUV ranges
    AVCOL_RANGE_NB;               ///< Not part of ABI

    private static Logger logger = LoggerFactory.getLogger(AVColorPrimaries.class);

    @Override
    native public int value();

    public static AVColorRange fromValue(int value) {
        return JNI.enumFromValue(value, AVColorRange.values());
    }
    
    public ColorRange2 toColorRange() {
        switch (this) {
            case AVCOL_RANGE_MPEG:
                return ColorRange2.MPEG;
            case AVCOL_RANGE_JPEG:
                return ColorRange2.JPEG;
            case AVCOL_RANGE_UNSPECIFIED:
                return null;
            // Reached only for AVCOL_RANGE_NB, the one constant not listed; it logs a warning and
            // returns null, like the unspecified case.
            default:
                logger.warn("Missing conversion: AVColorRange[{}] -> ColorRange[?]", this);
                return null;
        }
    }
    
    public static AVColorRange fromColorRange(ColorRange2 value) {
        if (value == null) {
            return AVCOL_RANGE_UNSPECIFIED;
        }
        switch (value) {
            case MPEG:
                return AVCOL_RANGE_MPEG;
            case JPEG:
                return AVCOL_RANGE_JPEG;
            // Any other ColorRange2 value falls back to unspecified, with a warning.
            default:
                logger.warn("Missing conversion: ColorRange[{}] -> AVColorRange[?]", value);
                return AVCOL_RANGE_UNSPECIFIED;
        }
    }
}
