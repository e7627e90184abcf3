/*
 * Mirrors the native color transfer characteristic enum and converts it to and from the media
 * layer's ColorSpace. fromValue maps a native int to a constant. toTransferCharacteristic maps ten
 * constants to ColorSpace values, returns null quietly for the unspecified and reserved ones, and
 * warns and returns null for the rest. fromColorTransferCharacteristic reverses the same ten pairs
 * and falls back to AVCOL_TRC_UNSPECIFIED for null or unmatched input. A round trip therefore
 * keeps only those ten constants and UNSPECIFIED; any other constant comes back as UNSPECIFIED.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.ColorSpace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Include(header = "libavcodec/avcodec.h")
public enum AVColorTransferCharacteristic
    implements IntEnum<AVColorTransferCharacteristic> {

    AVCOL_TRC_RESERVED0,
    AVCOL_TRC_BT709,         ///< also ITU-R BT1361
    AVCOL_TRC_UNSPECIFIED,
    AVCOL_TRC_RESERVED,
    AVCOL_TRC_GAMMA22,      ///< also ITU-R BT470M / ITU-R BT1700 625 PAL & SECAM
    
    AVCOL_TRC_GAMMA28,      ///< also ITU-R BT470BG
    AVCOL_TRC_SMPTE170M,    ///< also ITU-R BT601-6 525 or 625 / ITU-R BT1358 525 or 625 / ITU-R BT1700 NTSC
    AVCOL_TRC_SMPTE240M,
    AVCOL_TRC_LINEAR,       ///< "Linear transfer characteristics"
    AVCOL_TRC_LOG,          ///< "Logarithmic transfer characteristic (100:1 range)"
    
    AVCOL_TRC_LOG_SQRT,     ///< "Logarithmic transfer characteristic (100 * Sqrt(10) : 1 range)"
    AVCOL_TRC_IEC61966_2_4, ///< IEC 61966-2-4
    AVCOL_TRC_BT1361_ECG,   ///< ITU-R BT1361 Extended Colour Gamut
    AVCOL_TRC_IEC61966_2_1, ///< IEC 61966-2-1 (sRGB or sYCC)
    AVCOL_TRC_BT2020_10,    ///< ITU-R BT2020 for 10-bit system

    AVCOL_TRC_BT2020_12,    ///< ITU-R BT2020 for 12-bit system
    AVCOL_TRC_SMPTE2084,    ///< SMPTE ST 2084 for 10-, 12-, 14- and 16-bit systems
    AVCOL_TRC_SMPTEST2084,
    AVCOL_TRC_SMPTE428,     ///< SMPTE ST 428-1
    AVCOL_TRC_SMPTEST428_1,
    AVCOL_TRC_ARIB_STD_B67, ///< ARIB STD-B67, known as "Hybrid log-gamma"
    AVCOL_TRC_NB;                     ///< Not part of ABI

    private static Logger logger = LoggerFactory.getLogger(AVColorPrimaries.class);

    @Override
    native public int value();

    public static AVColorTransferCharacteristic fromValue(int value) {
        return JNI.enumFromValue(value, AVColorTransferCharacteristic.values());
    }

    public ColorSpace toTransferCharacteristic() {
        switch (this) {
            case AVCOL_TRC_BT709:
                return ColorSpace.BT_709;
            // Gamma 2.2 pairs with BT470M and gamma 2.8 with BT470BG, and the reverse switch uses
            // the same pairs.
            case AVCOL_TRC_GAMMA22:
                return ColorSpace.BT470M;
            case AVCOL_TRC_GAMMA28:
                return ColorSpace.BT470BG;
            case AVCOL_TRC_SMPTE240M:
                return ColorSpace.SMPTE240M;
            case AVCOL_TRC_SMPTE170M:
                return ColorSpace.SMPTE170M;
            case AVCOL_TRC_IEC61966_2_4:
                return ColorSpace.IEC61966_2_4;
            case AVCOL_TRC_BT2020_10:
                return ColorSpace.BT2020_10;
            case AVCOL_TRC_BT2020_12:
                return ColorSpace.BT2020_12;
            // Only SMPTE2084 is mapped; SMPTEST2084 reaches the default branch and logs a warning.
            case AVCOL_TRC_SMPTE2084:
                return ColorSpace.SMPTE2084;
            // ARIB STD-B67, hybrid log-gamma, pairs with BT2100_HLG in both directions.
            case AVCOL_TRC_ARIB_STD_B67:
                return ColorSpace.BT2100_HLG;
            // These three map to null without a warning, unlike the default branch.
            case AVCOL_TRC_UNSPECIFIED:
            case AVCOL_TRC_RESERVED0:
            case AVCOL_TRC_RESERVED:
                return null;
            // Covers the remaining constants, for example LINEAR, LOG, IEC61966_2_1, SMPTE428 and
            // NB, which have no ColorSpace counterpart here.
            default:
                logger.warn("Missing conversion: AVColorTransferCharacteristic[{}] -> TransferCharacteristics[?]", this);
                return null;
        }
    }
    
    public static AVColorTransferCharacteristic fromColorTransferCharacteristic(ColorSpace value) {
        // Null input has no known characteristic, so it becomes UNSPECIFIED.
        if (value == null) {
            return AVCOL_TRC_UNSPECIFIED;
        }
        switch (value) {
            case BT_709:
                return AVCOL_TRC_BT709;
            case BT470M:
                return AVCOL_TRC_GAMMA22;
            case BT470BG:
                return AVCOL_TRC_GAMMA28;
            case SMPTE240M:
                return AVCOL_TRC_SMPTE240M;
            case SMPTE170M:
                return AVCOL_TRC_SMPTE170M;
            case IEC61966_2_4:
                return AVCOL_TRC_IEC61966_2_4;
            case BT2020_10:
                return AVCOL_TRC_BT2020_10;
            case BT2020_12:
                return AVCOL_TRC_BT2020_12;
            case SMPTE2084:
                return AVCOL_TRC_SMPTE2084;
            case BT2100_HLG:
                return AVCOL_TRC_ARIB_STD_B67;
            // Any other ColorSpace value is logged and becomes UNSPECIFIED, so this method never
            // returns null.
            default:
                logger.warn("Missing conversion TransferCharacteristics[{}] -> AVColorTransferCharacteristic[?]", value);
                return AVCOL_TRC_UNSPECIFIED;
        }
    }
}
