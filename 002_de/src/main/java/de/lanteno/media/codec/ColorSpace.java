/*
 * Seven color space constants; valueOrDefault substitutes BT_709 for null and returns any other
 * value unchanged.
 */
package de.lanteno.media.codec;

public enum ColorSpace
{
	BT_709,
	BT470M,
	BT470BG,
	SMPTE170M,
	SMPTE240M,
	LINEAR,
	IEC61966_2_4
	;
	
	public static ColorSpace valueOrDefault(ColorSpace colorSpace)
	{
		if (colorSpace != null)
		{
			return colorSpace;
		}
		return ColorSpace.BT_709;
	}
}
