/*
 * Maps the native color order code to a Bayer pattern constant by comparing it with each
 * constant's value; ARRI_CO_NONE holds all-ones, which is -1. Unknown codes log a warning through
 * ImageContentInformation.logger and return null.
 */
package de.lanteno.arriraw.header;

import de.lanteno.media.av.FourCC;

public enum ColorOrder {

	ARRI_CO_NONE(0xffffffff),
	ARRI_CO_GRBG(FourCC.codeOf("GRBG")),
	ARRI_CO_GBRG(FourCC.codeOf("GBRG")),
	ARRI_CO_BGGR(FourCC.codeOf("BGGR")),
	ARRI_CO_RGGB(FourCC.codeOf("RGGB"))
	;
	public final int value;

	private ColorOrder(final int value) {
        this.value = value;
    }

	public static ColorOrder fromCode(final int x) {
		for (final ColorOrder t: ColorOrder.values())
			if (x == t.value) return t;
		ImageContentInformation.logger.warn("Unknown color order: {}", x);
		return null;
	}
	
}
