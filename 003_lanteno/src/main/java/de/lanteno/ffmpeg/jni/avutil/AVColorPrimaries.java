/*
 * Mirrors the native color primaries enum and translates it to and from the media layer's
 * ColorPrimaries. Only five primaries map in both directions: BT.709, BT.470M, BT.470BG, SMPTE
 * 170M and BT.2020. Any other value logs a warning and becomes null toward ColorPrimaries, or
 * AVCOL_PRI_UNSPECIFIED toward this enum. Native integers come from value() and are mapped back by
 * fromValue.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.media.av.ColorPrimaries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PlatformTarget(name = "libavutil/frame.h")
public enum AVColorPrimaries implements IntEnum<AVColorPrimaries> {

    AVCOL_PRI_RESERVED0,
    AVCOL_PRI_BT709,
    AVCOL_PRI_UNSPECIFIED,
    AVCOL_PRI_RESERVED,

    AVCOL_PRI_BT470M,
    AVCOL_PRI_BT470BG,
    AVCOL_PRI_SMPTE170M,

    AVCOL_PRI_SMPTE240M,
    AVCOL_PRI_FILM,
    AVCOL_PRI_BT2020,
    AVCOL_PRI_SMPTE428,
    AVCOL_PRI_SMPTEST428_1,
    AVCOL_PRI_SMPTE431,
    AVCOL_PRI_SMPTE432,
    AVCOL_PRI_EBU3213,

    /**
     * JEDEC P22 phosphors
     */
    AVCOL_PRI_JEDEC_P22,

    /**
     * Count sentinel rather than real primaries; toColorPrimaries treats it like any other
     * unmapped constant.
     */
    AVCOL_PRI_NB,
    ;

    private static final Logger logger = LoggerFactory.getLogger(AVColorPrimaries.class);

    @Override
    public native int value();

    public static AVColorPrimaries fromValue(final int value) {
        return JNI.enumFromValue(value, AVColorPrimaries.values());
    }

    /**
     * Unspecified maps to null without a warning. Reserved, SMPTE 240M, film, SMPTE 428/431/432,
     * EBU 3213, JEDEC P22 and the sentinel also give null, but log a warning first; for example,
     * AVCOL_PRI_FILM warns and returns null.
     */
    public ColorPrimaries toColorPrimaries() {

        ColorPrimaries primaries = null;

        switch (this) {
            case AVCOL_PRI_BT709 -> primaries = ColorPrimaries.BT_709;
            case AVCOL_PRI_BT470M -> primaries = ColorPrimaries.BT470M;
            case AVCOL_PRI_BT470BG -> primaries = ColorPrimaries.BT470BG;
            case AVCOL_PRI_SMPTE170M -> primaries = ColorPrimaries.SMPTE170M;
            case AVCOL_PRI_BT2020 -> primaries = ColorPrimaries.BT2020;

            case AVCOL_PRI_UNSPECIFIED -> primaries = null;
            default -> {
                logger.warn("Missing conversion: AVColorPrimaries[{}] -> ColorPrimaries[?]", this);
                primaries = null;
            }
        }

        return primaries;
    }


    /**
     * A null argument means unspecified and returns AVCOL_PRI_UNSPECIFIED without a warning. Any
     * ColorPrimaries constant beyond the five handled here warns and falls back to the same value,
     * so a round trip loses it.
     */
    public static AVColorPrimaries fromColorPrimaries(final ColorPrimaries primaries) {

        if (primaries == null) {
            return AVColorPrimaries.AVCOL_PRI_UNSPECIFIED;
        }

        AVColorPrimaries avColorPrimaries;

        switch (primaries) {
            case BT_709 -> avColorPrimaries = AVCOL_PRI_BT709;
            case BT470BG -> avColorPrimaries = AVCOL_PRI_BT470BG;
            case BT470M -> avColorPrimaries = AVCOL_PRI_BT470M;
            case BT2020 -> avColorPrimaries = AVCOL_PRI_BT2020;
            case SMPTE170M -> avColorPrimaries = AVCOL_PRI_SMPTE170M;

            default -> {
                logger.warn("Missing conversion: ColorPrimaries[{}] -> AVColorPrimaries[?]", primaries);
                avColorPrimaries = AVColorPrimaries.AVCOL_PRI_UNSPECIFIED;
            }
        }

        return avColorPrimaries;
    }
}
