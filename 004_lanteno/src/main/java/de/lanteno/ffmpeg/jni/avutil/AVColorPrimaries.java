/*
 * Mirrors FFmpeg's colour-primaries enum. Each constant's C number comes from the native value(),
 * and fromValue matches an int against those numbers through JNI.enumForValue. The two conversion
 * methods translate to and from the player's own ColorPrimaries type. Unspecified and null
 * correspond to each other in both directions. Any constant without a counterpart is logged as a
 * warning and treated as unspecified.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;
import de.lanteno.media.av.ColorPrimaries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NativeHeader(value = {"libavutil/frame.h"}
)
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
    AVCOL_PRI_JEDEC_P22,
    AVCOL_PRI_NB;
    private static Logger logger = LoggerFactory.getLogger(AVColorPrimaries.class);

    @Override
    public native int value();

    public static AVColorPrimaries fromValue(int val) {
        return JNI.enumForValue(val, values());
    }

    // Returns null both for AVCOL_PRI_UNSPECIFIED and for constants with no mapping, such as
    // AVCOL_PRI_FILM. Only the unmapped ones log a warning.
    public ColorPrimaries toColorPrimaries() {
        switch (this) {
            case AVCOL_PRI_BT709:
                return ColorPrimaries.BT_709;
            case AVCOL_PRI_BT470BG:
                return ColorPrimaries.BT470BG;
            case AVCOL_PRI_BT470M:
                return ColorPrimaries.BT470M;
            case AVCOL_PRI_BT2020:
                return ColorPrimaries.BT2020;
            case AVCOL_PRI_UNSPECIFIED:
                return null;
            case AVCOL_PRI_SMPTE170M:
                return ColorPrimaries.SMPTE170M;
            default:
                logger.warn("Missing conversion: AVColorPrimaries[{}] -> ColorPrimaries[?]", this);
                return null;
        }
    }

    // Null maps to AVCOL_PRI_UNSPECIFIED, and the five mapped values round-trip: AVCOL_PRI_BT709 →
    // BT_709 → AVCOL_PRI_BT709. Any other ColorPrimaries value logs a warning and also falls back
    // to AVCOL_PRI_UNSPECIFIED.
    public static AVColorPrimaries fromColorPrimaries(ColorPrimaries cpr) {
        if (cpr == null) {
            return AVCOL_PRI_UNSPECIFIED;
        }
        switch (cpr) {
            case BT_709:
                return AVCOL_PRI_BT709;
            case BT470BG:
                return AVCOL_PRI_BT470BG;
            case BT470M:
                return AVCOL_PRI_BT470M;
            case BT2020:
                return AVCOL_PRI_BT2020;
            case SMPTE170M:
                return AVCOL_PRI_SMPTE170M;
            default:
                logger.warn("Missing conversion: ColorPrimaries[{}] -> AVColorPrimaries[?]", cpr);
                return AVCOL_PRI_UNSPECIFIED;
        }
    }
}
