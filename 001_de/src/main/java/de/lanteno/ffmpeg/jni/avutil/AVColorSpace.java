package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.ColorMatrix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Include(header = "libavutil/frame.h")
public enum AVColorSpace
    implements IntEnum<AVColorSpace> {

    AVCOL_SPC_RGB,         ///< order of coefficients is actually GBR, also IEC 61966-2-1 (sRGB), YZX and ST 428-1
    AVCOL_SPC_BT709,       ///< also ITU-R BT1361 / IEC 61966-2-4 xvYCC709 / derived in SMPTE RP 177 Annex B
    AVCOL_SPC_UNSPECIFIED,
    AVCOL_SPC_FCC,         ///< FCC Title 47 Code of Federal Regulations 73.682 (a)(20)
    AVCOL_SPC_BT470BG,     ///< also ITU-R BT601-6 625 / ITU-R BT1358 625 / ITU-R BT1700 625 PAL & SECAM / IEC 61966-2-4 xvYCC601
    
    AVCOL_SPC_SMPTE170M,   ///< also ITU-R BT601-6 525 / ITU-R BT1358 525 / ITU-R BT1700 NTSC / functionally identical to above
    AVCOL_SPC_SMPTE240M,   ///< derived from 170M primaries and D65 white point, 170M is derived from BT470 System M's primaries
    AVCOL_SPC_YCOCG,       ///< Used by Dirac / VC-2 and H.264 FRext, see ITU-T SG16
    AVCOL_SPC_BT2020_NCL,  ///< ITU-R BT2020 non-constant luminance system
    AVCOL_SPC_BT2020_CL,   ///< ITU-R BT2020 constant luminance system
    
    AVCOL_SPC_NB;          ///< Not part of ABI

    private static Logger logger = LoggerFactory.getLogger(AVColorPrimaries.class);

    @Override
    native public int value();

    public static AVColorSpace fromValue(int value) {
        return JNI.enumFromValue(value, AVColorSpace.values());
    }
    
    /**
     * RGB and UNSPECIFIED both give null, so a round trip through fromColorMatrix turns RGB into
     * UNSPECIFIED. YCOCG and NB log a warning and also give null.
     */
    public ColorMatrix toColorMatrix() {
        switch (this) {
            case AVCOL_SPC_BT709:
                return ColorMatrix.BT_709;
            case AVCOL_SPC_FCC:
                return ColorMatrix.FCC;
            case AVCOL_SPC_BT470BG:
                return ColorMatrix.BT470BG;
            case AVCOL_SPC_SMPTE240M:
                return ColorMatrix.SMPTE240M;
            case AVCOL_SPC_SMPTE170M:
                return ColorMatrix.SMPTE170M;
            case AVCOL_SPC_BT2020_CL:
                return ColorMatrix.BT2020_CONSTANT;
            case AVCOL_SPC_BT2020_NCL:
                return ColorMatrix.BT2020_NON_CONSTANT;
            case AVCOL_SPC_RGB:
                return null;
            case AVCOL_SPC_UNSPECIFIED:
                return null;
            default:
                logger.warn("Missing conversion AVColorSpace[{}] -> ColorMatrix[?]", this);
                return null;
        }
    }
    
    
    /**
     * Inverse of the seven mapped cases of toColorMatrix. null and any other value become
     * AVCOL_SPC_UNSPECIFIED.
     */
    public static AVColorSpace fromColorMatrix(ColorMatrix value) {
        if (value == null) {
            return AVCOL_SPC_UNSPECIFIED;
        }
        switch (value) {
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
                logger.warn("Missing conversion: ColorMatrix[{}] -> AVColorSpace[?]", value);
                return AVCOL_SPC_UNSPECIFIED;
        }
    }
}
