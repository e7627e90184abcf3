/*
 * Mirrors the native transfer-characteristic enum and converts to and from ColorSpace, with null
 * standing for unspecified. The two switches cover the same six pairs, so those round-trip.
 * LINEAR, LOG, LOG_SQRT, BT1361_ECG, IEC61966_2_1, the BT2020 entries and NB throw
 * IllegalArgumentException.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Imports;
import de.lanteno.jni.PointerHelper;
import de.lanteno.media.codec.ColorSpace;

@Imports("libavcodec/avcodec.h")
public enum AVColorTransferCharacteristic implements IntEnum<AVColorTransferCharacteristic> {
	AVCOL_TRC_BT709,
	AVCOL_TRC_UNSPECIFIED,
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
	AVCOL_TRC_NB;

	@Override
	public native int value();

	/**
	 * Delegates the int-to-constant search to PointerHelper.enumOf over values().
	 */
	public static AVColorTransferCharacteristic fromValue(int value) {
		return PointerHelper.enumOf(value, values());
	}

	/**
	 * Example: AVCOL_TRC_GAMMA22 yields ColorSpace.BT470M, and
	 * fromColorTransferCharacteristic(BT470M) gives AVCOL_TRC_GAMMA22 back.
	 */
	public ColorSpace toTransferCharacteristic() {
		switch (this) {
		case AVCOL_TRC_BT709:
			return ColorSpace.BT_709;
		case AVCOL_TRC_UNSPECIFIED:
			return null;
		case AVCOL_TRC_GAMMA22:
			return ColorSpace.BT470M;
		case AVCOL_TRC_GAMMA28:
			return ColorSpace.BT470BG;
		case AVCOL_TRC_SMPTE170M:
			return ColorSpace.SMPTE170M;
		case AVCOL_TRC_SMPTE240M:
			return ColorSpace.SMPTE240M;
		case AVCOL_TRC_IEC61966_2_4:
			return ColorSpace.IEC61966_2_4;
		default:
			throw new IllegalArgumentException("Unknown transfer characteristic " + this);
		}
	}

	public static AVColorTransferCharacteristic fromColorTransferCharacteristic(ColorSpace tc) {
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
		default:
			throw new IllegalArgumentException("unknown transfer characteristic " + tc);
		}
	}
}
