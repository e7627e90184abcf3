/*
 * Mirrors the native color range enum and converts it to and from the media layer's ColorRange.
 * MPEG and JPEG map one-to-one in both directions. Unspecified or null maps to the other side's
 * unspecified form, and any other value logs a warning.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.media.av.ColorRange;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PlatformTarget(name = "libavutil/frame.h")
public enum AVColorRange implements IntEnum<AVColorRange> {
    AVCOL_RANGE_UNSPECIFIED,
    AVCOL_RANGE_MPEG,
    AVCOL_RANGE_JPEG,
    AVCOL_RANGE_NB;

    private static final Logger logger = LoggerFactory.getLogger(AVColorPrimaries.class);

    @Override
    public native int value();

    public static AVColorRange fromValue(final int value) {
        return JNI.enumFromValue(value, AVColorRange.values());
    }

    /**
     * Unspecified yields null without a warning. AVCOL_RANGE_NB reaches the default branch, logs a
     * warning, and also yields null because colorRange keeps its initial value.
     */
    public ColorRange toColorRange() {
        ColorRange colorRange = null;

        switch (this) {
            case AVCOL_RANGE_MPEG -> colorRange = ColorRange.MPEG;
            case AVCOL_RANGE_JPEG -> colorRange = ColorRange.JPEG;
            case AVCOL_RANGE_UNSPECIFIED -> colorRange = null;
            default -> {
                logger.warn("Missing conversion: AVColorRange[{}] -> ColorRange[?]", this);
            }
        }

        return colorRange;
    }


    /**
     * A null argument gives AVCOL_RANGE_UNSPECIFIED. Any ColorRange other than MPEG or JPEG logs a
     * warning and falls back to that same value.
     */
    public static AVColorRange fromColorRange(final ColorRange internal) {
        if (internal == null) {
            return AVColorRange.AVCOL_RANGE_UNSPECIFIED;
        }

        AVColorRange result = null;

        switch (internal) {
            case MPEG -> result = AVCOL_RANGE_MPEG;
            case JPEG -> result = AVCOL_RANGE_JPEG;
            default -> {
                logger.warn("Missing conversion: ColorRange[{}] -> AVColorRange[?]", internal);
                result = AVColorRange.AVCOL_RANGE_UNSPECIFIED;
            }
        }

        return result;
    }
}
