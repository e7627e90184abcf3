/*
 * Mirrors the native color-primaries enum and converts to and from the media layer's
 * ColorPrimaries, where null stands for unspecified. Only BT.709 and SMPTE 170M map both ways. Any
 * other value throws IllegalArgumentException in either direction, and AVCOL_PRI_UNSPECIFIED and
 * null convert to each other.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Imports;
import de.lanteno.jni.PointerHelper;
import de.lanteno.media.codec.ColorPrimaries;

@Imports("libavcodec/avcodec.h")
public enum AVColorPrimaries implements IntEnum<AVColorPrimaries> {

	AVCOL_PRI_BT709,
	AVCOL_PRI_UNSPECIFIED,
	AVCOL_PRI_BT470M,
	AVCOL_PRI_BT470BG,
	AVCOL_PRI_SMPTE170M,
	AVCOL_PRI_SMPTE240M,
	AVCOL_PRI_FILM,
	AVCOL_PRI_BT2020,
	AVCOL_PRI_NB;

	/**
	 * Native, so each constant's int comes from the header, not from its ordinal.
	 */
	@Override
	public native int value();

	public static AVColorPrimaries fromValue(int value) {
		return PointerHelper.enumOf(value, values());
	}

	public static AVColorPrimaries fromColorPrimaries(ColorPrimaries cp) {
		if (cp == null) {
			return AVCOL_PRI_UNSPECIFIED;
		}

		switch (cp) {
		case BT_709:
			return AVCOL_PRI_BT709;
		case SMPTE170M:
			return AVCOL_PRI_SMPTE170M;
		default:
			throw new IllegalArgumentException("unknown primaries " + cp);
		}
	}

	public ColorPrimaries toColorPrimaries() {
		switch (this) {
		case AVCOL_PRI_BT709:
			return ColorPrimaries.BT_709;
		case AVCOL_PRI_UNSPECIFIED:
			return null;
		case AVCOL_PRI_SMPTE170M:
			return ColorPrimaries.SMPTE170M;
		default:
			throw new IllegalArgumentException("Unknown color primaries " + this);
		}
	}
}
