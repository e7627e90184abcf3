/*
 * Maps the native YUV colour space enum to and from ColorMatrix. value() gives each constant's
 * native integer, and fromValue looks a constant up by it. Only five matrices are handled in both
 * directions, so conversions outside that set throw IllegalArgumentException.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Imports;
import de.lanteno.jni.PointerHelper;
import de.lanteno.media.codec.ColorMatrix;

/**
 * YUV colorspace type.
 */

@Imports("libavutil/frame.h")
public enum AVColorSpace implements IntEnum<AVColorSpace> {
    AVCOL_SPC_RGB
    , AVCOL_SPC_BT709
    , AVCOL_SPC_UNSPECIFIED
    , AVCOL_SPC_FCC
    , AVCOL_SPC_BT470BG
    , AVCOL_SPC_SMPTE170M
    , AVCOL_SPC_SMPTE240M
    , AVCOL_SPC_YCOCG
    , AVCOL_SPC_BT2020_NCL   // ITU-R BT2020 non-constant luminance system
    , AVCOL_SPC_BT2020_CL    // ITU-R BT2020 constant luminance system
    , AVCOL_SPC_NB
    ;

    @Override
    public native int value();

    public static AVColorSpace fromValue(int value) {
        return PointerHelper.enumOf(value, values());
    }

    /**
     * Both RGB and unspecified give null, so null maps back only to unspecified. YCOCG, the two
     * BT2020 variants and the NB sentinel fall to the default and throw.
     */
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
            default:
                throw new IllegalArgumentException("Unknown color matrix " + this);
        }
    }

    /**
     * The round trip holds for the five matrices listed here; any other ColorMatrix constant
     * throws.
     */
    public static AVColorSpace fromColorMatrix(ColorMatrix matrix) {
        if (matrix == null) {
            return AVCOL_SPC_UNSPECIFIED;
        }
        switch (matrix) {
            case BT_709 : return AVCOL_SPC_BT709;
            case FCC: return AVCOL_SPC_FCC;
            case BT470BG: return AVCOL_SPC_BT470BG;
            case SMPTE170M: return AVCOL_SPC_SMPTE170M;
            case SMPTE240M: return AVCOL_SPC_SMPTE240M;
            default:
                throw new IllegalArgumentException("unknown color matrix " + matrix);
        }
    }

}
