/*
 * Maps the native color space code to a constant by comparing it with each code in turn. The codes
 * are not one contiguous range: ARRI_TARGET_COLORSPACE_2020 uses a large value, while the others
 * run 0 to 7. Unknown codes log through ImageContentInformation.logger and return null, and
 * toString gives the label string.
 */
package de.lanteno.arriraw.header;

public enum TargetColorSpace {

	ARRI_TARGET_COLORSPACE_709(0, "REC-709"),
	ARRI_TARGET_COLORSPACE_P3(1, "dci.p3.gamma26"),
	ARRI_TARGET_COLORSPACE_LOGC_WIDEGAMUT(2, "LOG-C"),
	ARRI_TARGET_COLORSPACE_SENSOR_LINEAR(3, "LINEAR"),
	ARRI_TARGET_COLORSPACE_LOGC_FILM(4, "LOG-C.FILM"),
	ARRI_TARGET_COLORSPACE_LOGC_CAMERA_NATIVE(5, "LOG-C.NATIVE"),
	ARRI_TARGET_COLORSPACE_2020(0x30323032, "rec2020.d65.gamma24"),
	ARRI_TARGET_COLORSPACE_2100_D65_PQ(6, "rec2020.d65.pq"),
	ARRI_TARGET_COLORSPACE_2100_D65_HLG(7, "rec2020.d65.hlg")
	;

	public final int code;
    public final String label;

	TargetColorSpace(final int code, final String label) {
        this.code = code;
        this.label = label;
    }

	public static TargetColorSpace fromCode(final int x) {
		for (final TargetColorSpace t: TargetColorSpace.values())
			if (x == t.code) return t;
		ImageContentInformation.logger.warn("Unknown target color space: {}", x);
		return null;
	}

	@Override
	public String toString() {
		return label;
	}
}
