/*
 * Enumerates color space identifiers; orDefault maps null to BT_709, so callers always get a
 * value.
 */
package de.lanteno.media.av;

public enum ColorSpace {

	BT_709,

	BT470M,

	BT470BG,

	SMPTE170M,

	SMPTE240M,

	LINEAR,

	IEC61966_2_4,

	BT2020_10,

	BT2020_12,

	SMPTE2084,

	BT2100_HLG;

	public static ColorSpace orDefault(ColorSpace colorSpace) {
		return  (colorSpace != null ? colorSpace : ColorSpace.BT_709) ;
	}
}
