package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.ColorPrimaries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Include(header = "libavutil/frame.h")
public enum AVColorPrimaries
    implements IntEnum<AVColorPrimaries> {

    /**
     * Numeric codes come from the native value(), not from ordinal().
     */
    AVCOL_PRI_RESERVED0,
    AVCOL_PRI_BT709,      ///< also ITU-R BT1361 / IEC 61966-2-4 / SMPTE RP177 Annex B
    AVCOL_PRI_UNSPECIFIED,
    AVCOL_PRI_RESERVED,
    AVCOL_PRI_BT470M,     ///< also FCC Title 47 Code of Federal Regulations 73.682 (a)(20)

    AVCOL_PRI_BT470BG,    ///< also ITU-R BT601-6 625 / ITU-R BT1358 625 / ITU-R BT1700 625 PAL & SECAM
    AVCOL_PRI_SMPTE170M,  ///< also ITU-R BT601-6 525 / ITU-R BT1358 525 / ITU-R BT1700 NTSC
    AVCOL_PRI_SMPTE240M,  ///< identical to above, also called "SMPTE C" even though it uses D65
    AVCOL_PRI_FILM,       ///< colour filters using Illuminant C
    AVCOL_PRI_BT2020,     ///< ITU-R BT2020
    
    AVCOL_PRI_SMPTE428,   ///< SMPTE ST 428-1 (CIE 1931 XYZ)
    AVCOL_PRI_SMPTEST428_1,
    AVCOL_PRI_SMPTE431,   ///< SMPTE ST 431-2 (2011) / DCI P3
    AVCOL_PRI_SMPTE432,   ///< SMPTE ST 432-1 (2010) / P3 D65 / Display P3
    AVCOL_PRI_JEDEC_P22,  ///< JEDEC P22 phosphors
    AVCOL_PRI_NB;         ///< Not part of ABI

    private static Logger logger = LoggerFactory.getLogger(AVColorPrimaries.class);

    @Override
    native public int value();

    public static AVColorPrimaries fromValue(int value) {
        return JNI.enumFromValue(value, AVColorPrimaries.values());
    }

    /**
     * UNSPECIFIED and every constant without a counterpart give null. Only the unmapped ones log a
     * warning.
     */
    public ColorPrimaries toColorPrimaries() {
        switch (this) {
            case AVCOL_PRI_BT709:
                return ColorPrimaries.BT_709;
            case AVCOL_PRI_BT470M:
                return ColorPrimaries.BT470M;
            case AVCOL_PRI_BT470BG:
                return ColorPrimaries.BT470BG;
            case AVCOL_PRI_SMPTE170M:
                return ColorPrimaries.SMPTE170M;
            case AVCOL_PRI_BT2020:
                return ColorPrimaries.BT2020;
            case AVCOL_PRI_UNSPECIFIED:
                return null;
            default:
                logger.warn("Missing conversion: AVColorPrimaries[{}] -> ColorPrimaries[?]", this);
                return null;
        }
    }
    
    /**
     * null and unmapped inputs both become AVCOL_PRI_UNSPECIFIED. An unmapped value therefore does
     * not survive a round trip, while null does.
     */
    public static AVColorPrimaries fromColorPrimaries(ColorPrimaries value) {
        if (value == null) {
            return AVCOL_PRI_UNSPECIFIED;
        }
        switch (value) {
            case BT_709:
                return AVCOL_PRI_BT709;
            case BT470M:
                return AVCOL_PRI_BT470M;
            case BT470BG:
                return AVCOL_PRI_BT470BG;
            case SMPTE170M:
                return AVCOL_PRI_SMPTE170M;
            case BT2020:
                return AVCOL_PRI_BT2020;
            default:
                logger.warn("Missing conversion: ColorPrimaries[{}] -> AVColorPrimaries[?]", value);
                return AVCOL_PRI_UNSPECIFIED;
        }
    }
}
