/*
 * Mirrors FFmpeg's colour transfer-characteristic enum, with C numbers supplied by the native
 * value(). It converts to and from the player's TransferCharacteristics type. Several FFmpeg
 * constants have no counterpart: the linear and log curves, the sRGB and BT.1361 entries, and the
 * SMPTE 428 entries. Those log a warning and become null. Going the other way, null and every
 * unmapped value become unspecified.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;
import de.lanteno.media.av.TransferCharacteristics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NativeHeader(value = {"libavcodec/avcodec.h"})
public enum AVColorTransferCharacteristic implements IntEnum<AVColorTransferCharacteristic> {
    AVCOL_TRC_RESERVED0,
    AVCOL_TRC_BT709,
    AVCOL_TRC_UNSPECIFIED,
    AVCOL_TRC_RESERVED,
    AVCOL_TRC_GAMMA22,
    AVCOL_TRC_GAMMA28,
    AVCOL_TRC_SMPTE170M,
    AVCOL_TRC_SMPTE240M,
    AVCOL_TRC_LINEAR,
    AVCOL_TRC_LOG,
    AVCOL_TRC_LOG_SQRT,
    AVCOL_TRC_IEC61966_2_4,
    AVCOL_TRC_BT1361_ECG,
    AVCOL_TRC_IEC61966_2_1,
    AVCOL_TRC_BT2020_10,
    AVCOL_TRC_BT2020_12,
    AVCOL_TRC_SMPTE2084,
    AVCOL_TRC_SMPTEST2084,
    AVCOL_TRC_SMPTE428,
    AVCOL_TRC_SMPTEST428_1,
    AVCOL_TRC_ARIB_STD_B67,
    AVCOL_TRC_NB;
    private static Logger logger = LoggerFactory.getLogger(AVColorPrimaries.class);

    @Override
    public native int value();

    public static AVColorTransferCharacteristic fromValue(int val) {
        return JNI.enumForValue(val, values());
    }

    // Three constants return null silently: unspecified and both reserved ones. Every constant
    // missing from the switch, for example AVCOL_TRC_LINEAR, also returns null, but only after a
    // warning. A null result is therefore not proof that the frame was marked unspecified.
    public TransferCharacteristics toTransferCharacteristic() {
        switch (this) {
            case AVCOL_TRC_BT709:
                return TransferCharacteristics.BT_709;
            case AVCOL_TRC_UNSPECIFIED:
            case AVCOL_TRC_RESERVED0:
            case AVCOL_TRC_RESERVED:
                return null;
            // The gamma curves take the names of the systems that use them. GAMMA22 maps to BT470M
            // and GAMMA28 to BT470BG, and fromColorTransferCharacteristic reverses both, so
            // GAMMA22 → BT470M → GAMMA22.
            case AVCOL_TRC_GAMMA22:
                return TransferCharacteristics.BT470M;
            case AVCOL_TRC_GAMMA28:
                return TransferCharacteristics.BT470BG;
            case AVCOL_TRC_SMPTE170M:
                return TransferCharacteristics.SMPTE170M;
            case AVCOL_TRC_SMPTE240M:
                return TransferCharacteristics.SMPTE240M;
            case AVCOL_TRC_IEC61966_2_4:
                return TransferCharacteristics.IEC61966_2_4;
            case AVCOL_TRC_BT2020_10:
                return TransferCharacteristics.BT2020_10;
            case AVCOL_TRC_BT2020_12:
                return TransferCharacteristics.BT2020_12;
            // Only AVCOL_TRC_SMPTE2084 is listed here. The separate Java constant
            // AVCOL_TRC_SMPTEST2084 therefore reaches the default branch if it is the one passed
            // in.
            case AVCOL_TRC_SMPTE2084:
                return TransferCharacteristics.SMPTE2084;
            // ARIB STD-B67 is the hybrid log-gamma curve, so it maps to BT2100_HLG, and back again
            // in the reverse method.
            case AVCOL_TRC_ARIB_STD_B67:
                return TransferCharacteristics.BT2100_HLG;
            default:
                logger.warn("Missing conversion: AVColorTransferCharacteristic[{}] -> TransferCharacteristics[?]", this);
                return null;
        }
    }

    // Null yields AVCOL_TRC_UNSPECIFIED. The ten mapped values return the exact constants that
    // toTransferCharacteristic maps from. Anything else logs a warning and also yields
    // AVCOL_TRC_UNSPECIFIED.
    public static AVColorTransferCharacteristic fromColorTransferCharacteristic(TransferCharacteristics tc) {
        if (tc == null) {
            return AVCOL_TRC_UNSPECIFIED;
        }
        switch (tc) {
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
            default:
                logger.warn("Missing conversion TransferCharacteristics[{}] -> AVColorTransferCharacteristic[?]", tc);
                return AVCOL_TRC_UNSPECIFIED;
        }
    }
}
