/*
 * Maps FFmpeg transfer characteristic codes to and from the application's ColorSpace values. Each
 * constant gets its integer from the native value(). fromValue resolves an integer back to a
 * constant through JNI.enumFromValue over values(). The two conversion methods undo each other for
 * the ten constants that both switches name, so AVCOL_TRC_ARIB_STD_B67 becomes BT2100_HLG and
 * converts back unchanged. Any other constant becomes null on the way out, and any other
 * ColorSpace becomes AVCOL_TRC_UNSPECIFIED on the way in.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.media.av.ColorSpace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PlatformTarget(name = "libavcodec/avcodec.h")
public enum AVColorTransferCharacteristic implements IntEnum<AVColorTransferCharacteristic> {
	AVCOL_TRC_RESERVED0,
	AVCOL_TRC_BT709,
	AVCOL_TRC_UNSPECIFIED,
	AVCOL_TRC_RESERVED,
	AVCOL_TRC_GAMMA22,
	AVCOL_TRC_GAMMA28,
	/** also ITU-R BT601-6 525 or 625 / ITU-R BT1358 525 or 625 / ITU-R BT1700 NTSC */
	AVCOL_TRC_SMPTE170M,
	AVCOL_TRC_SMPTE240M,
	/** "Linear transfer characteristics" */
	AVCOL_TRC_LINEAR,
	/** "Logarithmic transfer characteristic (100:1 range)" */
	AVCOL_TRC_LOG,
	/** "Logarithmic transfer characteristic (100 * Sqrt(10) : 1 range)" */
	AVCOL_TRC_LOG_SQRT,
	/** IEC 61966-2-4 */
	AVCOL_TRC_IEC61966_2_4,
	/** ITU-R BT1361 Extended Colour Gamut */
	AVCOL_TRC_BT1361_ECG,
	/** IEC 61966-2-1 (sRGB or sYCC) */
	AVCOL_TRC_IEC61966_2_1,
	/** ITU-R BT2020 for 10-bit system */
	AVCOL_TRC_BT2020_10,
	/** ITU-R BT2020 for 12-bit system */
	AVCOL_TRC_BT2020_12,
	/** SMPTE ST 2084 for 10-, 12-, 14- and 16-bit systems */
	AVCOL_TRC_SMPTE2084,
	AVCOL_TRC_SMPTEST2084,
	/** SMPTE ST 428-1 */
	AVCOL_TRC_SMPTE428,
	AVCOL_TRC_SMPTEST428_1,
	/** ARIB STD-B67, known as "Hybrid log-gamma" */
	AVCOL_TRC_ARIB_STD_B67,
	/**< Not part of ABI */
	AVCOL_TRC_NB;

    private static final Logger logger = LoggerFactory.getLogger(AVColorPrimaries.class);

	@Override
	public native int value();

    public static AVColorTransferCharacteristic fromValue(int value) { return JNI.enumFromValue(value, AVColorTransferCharacteristic.values()); }

    /**
     * Returns null in two cases, so callers must handle null. The reserved and unspecified codes
     * are expected and return null without logging. Constants with no case here, such as
     * AVCOL_TRC_LINEAR or AVCOL_TRC_SMPTEST2084, also log a warning.
     */
    public ColorSpace toTransferCharacteristic() {
		ColorSpace transfer;
		switch (this) {
			case AVCOL_TRC_RESERVED0:
			case AVCOL_TRC_UNSPECIFIED:
			case AVCOL_TRC_RESERVED:
				transfer = null;
				break;
			case AVCOL_TRC_BT709:
				transfer = ColorSpace.BT_709;
				break;
			case AVCOL_TRC_GAMMA22:
				transfer = ColorSpace.BT470M;
				break;
			case AVCOL_TRC_GAMMA28:
				transfer = ColorSpace.BT470BG;
				break;
			case AVCOL_TRC_SMPTE170M:
				transfer = ColorSpace.SMPTE170M;
				break;
			case AVCOL_TRC_SMPTE240M:
				transfer = ColorSpace.SMPTE240M;
				break;
			case AVCOL_TRC_IEC61966_2_4:
				transfer = ColorSpace.IEC61966_2_4;
				break;
			case AVCOL_TRC_BT2020_10:
				transfer = ColorSpace.BT2020_10;
				break;
			case AVCOL_TRC_BT2020_12:
				transfer = ColorSpace.BT2020_12;
				break;
			case AVCOL_TRC_SMPTE2084:
				transfer = ColorSpace.SMPTE2084;
				break;
			case AVCOL_TRC_ARIB_STD_B67:
				transfer = ColorSpace.BT2100_HLG;
				break;

			// A new ColorSpace mapping needs a case here and the matching case in
			// fromColorTransferCharacteristic, or the round trip fails in one direction.
			default:
				logger.warn("Missing conversion: AVColorTransferCharacteristic[{}] -> TransferCharacteristics[?]", this);
				transfer = null;
				break;
		}
		return transfer;
	}

	/**
	 * A null ColorSpace means no information and becomes AVCOL_TRC_UNSPECIFIED without a warning.
	 * So converting AVCOL_TRC_RESERVED0 out and back in yields AVCOL_TRC_UNSPECIFIED.
	 */
	public static AVColorTransferCharacteristic fromColorTransferCharacteristic(ColorSpace transfer) {
		if ( transfer == null ) {
			return AVCOL_TRC_UNSPECIFIED;
		}
		AVColorTransferCharacteristic avTransfer;
		switch (transfer) {
			case BT_709:
				avTransfer = AVCOL_TRC_BT709;
				break;
			case BT470M:
				avTransfer = AVCOL_TRC_GAMMA22;
				break;
			case BT470BG:
				avTransfer = AVCOL_TRC_GAMMA28;
				break;
			case SMPTE240M:
				avTransfer = AVCOL_TRC_SMPTE240M;
				break;
			case SMPTE170M:
				avTransfer = AVCOL_TRC_SMPTE170M;
				break;
			case IEC61966_2_4:
				avTransfer = AVCOL_TRC_IEC61966_2_4;
				break;
			case BT2020_10:
				avTransfer = AVCOL_TRC_BT2020_10;
				break;
			case BT2020_12:
				avTransfer = AVCOL_TRC_BT2020_12;
				break;
			case SMPTE2084:
				avTransfer = AVCOL_TRC_SMPTE2084;
				break;
			case BT2100_HLG:
				avTransfer = AVCOL_TRC_ARIB_STD_B67;
				break;
			// ColorSpace values that no case names log a warning and fall back to
			// AVCOL_TRC_UNSPECIFIED instead of throwing, so this method always returns a non-null
			// constant.
			default:
				logger.warn("Missing conversion TransferCharacteristics[{}] -> AVColorTransferCharacteristic[?]", transfer);
				avTransfer = AVCOL_TRC_UNSPECIFIED;
				break;
		}
		return avTransfer;
	}
}
