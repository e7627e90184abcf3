/*
 * Mirrors FFmpeg's colour-space enum, which holds the YUV matrix coefficients, with C numbers
 * supplied by the native value(). It converts to and from the player's ColorMatrix type. Null
 * stands for unspecified in both directions, and conversions without a counterpart log a warning.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;
import de.lanteno.media.av.ColorMatrix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NativeHeader(value = {"libavutil/frame.h"}
)
public enum AVColorSpace implements IntEnum<AVColorSpace> {
    AVCOL_SPC_RGB,
    AVCOL_SPC_BT709,
    AVCOL_SPC_UNSPECIFIED,
    AVCOL_SPC_FCC,
    AVCOL_SPC_BT470BG,
    AVCOL_SPC_SMPTE170M,
    AVCOL_SPC_SMPTE240M,
    AVCOL_SPC_YCOCG,
    AVCOL_SPC_BT2020_NCL,
    AVCOL_SPC_BT2020_CL,
    AVCOL_SPC_NB;
    private static Logger logger = LoggerFactory.getLogger(AVColorPrimaries.class);

    @Override
    public native int value();

    public static AVColorSpace fromValue(int val) {
        return JNI.enumForValue(val, values());
    }

    // Both AVCOL_SPC_UNSPECIFIED and AVCOL_SPC_RGB return null without a warning, so a null result
    // does not tell the two apart. AVCOL_SPC_YCOCG and AVCOL_SPC_NB go to the default branch,
    // which logs a warning and returns null.
    public ColorMatrix toColorMatrix() {
        switch (this) {
            case AVCOL_SPC_BT709:
                return ColorMatrix.BT_709;
            case AVCOL_SPC_UNSPECIFIED:
                return null;
            case AVCOL_SPC_FCC:
                return ColorMatrix.FCC;
            case AVCOL_SPC_BT470BG:
                return ColorMatrix.BT470BG;
            case AVCOL_SPC_SMPTE170M:
                return ColorMatrix.SMPTE170M;
            case AVCOL_SPC_SMPTE240M:
                return ColorMatrix.SMPTE240M;
            case AVCOL_SPC_RGB:
                return null;
            // The constant-luminance and non-constant-luminance BT.2020 variants map to distinct
            // ColorMatrix values, so the difference between them survives the conversion.
            case AVCOL_SPC_BT2020_CL:
                return ColorMatrix.BT2020_CONSTANT;
            case AVCOL_SPC_BT2020_NCL:
                return ColorMatrix.BT2020_NON_CONSTANT;
            default:
                logger.warn("Missing conversion AVColorSpace[{}] -> ColorMatrix[?]", this);
                return null;
        }
    }

    // Null gives AVCOL_SPC_UNSPECIFIED. So AVCOL_SPC_RGB → null → AVCOL_SPC_UNSPECIFIED does not
    // round-trip, while the seven named matrices map back to their original constants.
    public static AVColorSpace fromColorMatrix(ColorMatrix cs) {
        if (cs == null) {
            return AVCOL_SPC_UNSPECIFIED;
        }
        switch (cs) {
            case BT_709:
                return AVCOL_SPC_BT709;
            case FCC:
                return AVCOL_SPC_FCC;
            case BT470BG:
                return AVCOL_SPC_BT470BG;
            case SMPTE170M:
                return AVCOL_SPC_SMPTE170M;
            case SMPTE240M:
                return AVCOL_SPC_SMPTE240M;
            case BT2020_CONSTANT:
                return AVCOL_SPC_BT2020_CL;
            case BT2020_NON_CONSTANT:
                return AVCOL_SPC_BT2020_NCL;
            default:
                logger.warn("Missing conversion: ColorMatrix[{}] -> AVColorSpace[?]", cs);
                return AVCOL_SPC_UNSPECIFIED;
        }
    }
}
