/*
 * Mirrors the native color space (matrix coefficients) enum and converts it to and from the media
 * layer's ColorMatrix. Seven matrices map both ways: BT.709, FCC, BT.470BG, SMPTE 170M, SMPTE
 * 240M, and BT.2020 in both its constant and non-constant luminance forms. Any other value logs a
 * warning and becomes null in one direction or AVCOL_SPC_UNSPECIFIED in the other. Native integers
 * come from value() and are mapped back by fromValue.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.media.av.ColorMatrix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PlatformTarget(name = "libavutil/frame.h")
public enum AVColorSpace implements IntEnum<AVColorSpace> {

    AVCOL_SPC_RGB,
    AVCOL_SPC_BT709,
    AVCOL_SPC_UNSPECIFIED,
    AVCOL_SPC_RESERVED,

    AVCOL_SPC_FCC,
    AVCOL_SPC_BT470BG,
    AVCOL_SPC_SMPTE170M,
    AVCOL_SPC_SMPTE240M,
    AVCOL_SPC_YCGCO,
    AVCOL_SPC_YCOCG,

    AVCOL_SPC_BT2020_NCL,

    /**
     * ITU-R BT2020 constant luminance system
     */
    AVCOL_SPC_BT2020_CL,

    AVCOL_SPC_SMPTE2085,

    /**
     * Chromaticity-derived non-constant luminance system
     */
    AVCOL_SPC_CHROMA_DERIVED_NCL,

    /**
     * Chromaticity-derived constant luminance system
     */
    AVCOL_SPC_CHROMA_DERIVED_CL,

    AVCOL_SPC_ICTCP,


    /**
     * Count sentinel rather than a real color space; toColorMatrix sends it to the warning branch.
     */
    AVCOL_SPC_NB,
    ;

    private static final Logger logger = LoggerFactory.getLogger(AVColorPrimaries.class);

    @Override
    public native int value();

    public static AVColorSpace fromValue(final int value) {
        return JNI.enumFromValue(value, AVColorSpace.values());
    }

    /**
     * Each BT.2020 variant keeps its own matrix, so constant and non-constant luminance stay
     * distinct through a round trip.
     */
    public ColorMatrix toColorMatrix() {

        ColorMatrix colorMatrix = null;

        switch (this) {
            // RGB returns null without a warning, exactly like unspecified, so a round trip turns
            // AVCOL_SPC_RGB into AVCOL_SPC_UNSPECIFIED.
            case AVCOL_SPC_RGB -> colorMatrix = null;
            case AVCOL_SPC_UNSPECIFIED -> colorMatrix = null;
            case AVCOL_SPC_BT709 -> colorMatrix = ColorMatrix.BT_709;
            case AVCOL_SPC_FCC -> colorMatrix = ColorMatrix.FCC;
            case AVCOL_SPC_BT470BG -> colorMatrix = ColorMatrix.BT470BG;
            case AVCOL_SPC_SMPTE170M -> colorMatrix = ColorMatrix.SMPTE170M;
            case AVCOL_SPC_SMPTE240M -> colorMatrix = ColorMatrix.SMPTE240M;
            case AVCOL_SPC_BT2020_NCL -> colorMatrix = ColorMatrix.BT2020_NON_CONSTANT;
            case AVCOL_SPC_BT2020_CL -> colorMatrix = ColorMatrix.BT2020_CONSTANT;

            // Reserved, YCgCo, YCoCg, SMPTE 2085, both chromaticity-derived systems, ICtCp and the
            // sentinel all land here.
            default -> {
                logger.warn("Missing conversion AVColorSpace[{}] -> ColorMatrix[?]", this);
                colorMatrix = null;
            }
        }

        return colorMatrix;
    }

    /**
     * A null argument means unspecified and returns AVCOL_SPC_UNSPECIFIED without a warning. Other
     * unmapped ColorMatrix constants log a warning and fall back to the same value.
     */
    public static AVColorSpace fromColorMatrix(final ColorMatrix colorMatrix) {
        if (colorMatrix == null) {
            return AVCOL_SPC_UNSPECIFIED;
        }

        AVColorSpace space = null;

        switch (colorMatrix) {
            case BT_709 -> space = AVCOL_SPC_BT709;
            case FCC -> space = AVCOL_SPC_FCC;
            case BT470BG -> space = AVCOL_SPC_BT470BG;
            case SMPTE170M -> space = AVCOL_SPC_SMPTE170M;
            case SMPTE240M -> space = AVCOL_SPC_SMPTE240M;
            // The constant and non-constant BT.2020 matrices map to the distinct CL and NCL
            // spaces, matching what toColorMatrix produces in the other direction.
            case BT2020_CONSTANT -> space = AVCOL_SPC_BT2020_CL;
            case BT2020_NON_CONSTANT -> space = AVCOL_SPC_BT2020_NCL;

            default -> {
                logger.warn("Missing conversion: ColorMatrix[{}] -> AVColorSpace[?]", colorMatrix);
                space = AVCOL_SPC_UNSPECIFIED;
            }
        }

        return space;
    }
}
