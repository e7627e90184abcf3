/*
 * Mirrors FFmpeg's colour-range enum, with C numbers supplied by the native value(). It converts
 * to and from the player's ColorRange type. Only MPEG and JPEG have counterparts, and unspecified
 * corresponds to null.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;
import de.lanteno.media.av.ColorRange;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NativeHeader(value = {"libavutil/frame.h"}
)
public enum AVColorRange implements IntEnum<AVColorRange> {
    AVCOL_RANGE_UNSPECIFIED,
    AVCOL_RANGE_MPEG,
    AVCOL_RANGE_JPEG,
    AVCOL_RANGE_NB;
    private static Logger logger = LoggerFactory.getLogger(AVColorPrimaries.class);

    @Override
    public native int value();

    public static AVColorRange fromValue(int val) {
        return JNI.enumForValue(val, values());
    }

    // AVCOL_RANGE_UNSPECIFIED yields null silently. AVCOL_RANGE_NB reaches the default branch,
    // which logs a warning and also returns null.
    public ColorRange toColorRange() {
        switch (this) {
            case AVCOL_RANGE_UNSPECIFIED:
                return null;
            case AVCOL_RANGE_MPEG:
                return ColorRange.MPEG;
            case AVCOL_RANGE_JPEG:
                return ColorRange.JPEG;
            default:
                logger.warn("Missing conversion: AVColorRange[{}] -> ColorRange[?]", this);
                return null;
        }
    }

    // Null becomes AVCOL_RANGE_UNSPECIFIED, so null → UNSPECIFIED → null round-trips. Any unmapped
    // ColorRange logs a warning and also gets UNSPECIFIED.
    public static AVColorRange fromColorRange(ColorRange cr) {
        if (cr == null) {
            return AVCOL_RANGE_UNSPECIFIED;
        }
        switch (cr) {
            case MPEG:
                return AVCOL_RANGE_MPEG;
            case JPEG:
                return AVCOL_RANGE_JPEG;
            default:
                logger.warn("Missing conversion: ColorRange[{}] -> AVColorRange[?]", cr);
                return AVCOL_RANGE_UNSPECIFIED;
        }
    }
}
