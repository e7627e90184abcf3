/*
 * Maps the native stereo channel code, 0 to 3, to an eye constant. Any other code logs through
 * VfxInformation.logger and returns null. toString gives the short label.
 */
package de.lanteno.arriraw.header;

public enum EyeIndex {
	
	SINGLE(0, "SINGLE"),
	LEFT_EYE(1, "LEFT"),
	RIGHT_EYE(2, "RIGHT"),
	MULTI_EYE(3, "MULTI");
	
	public final int code;
	public final String label;
	
	
	EyeIndex(final int code, final String label) {
        this.code = code;
        this.label = label;
    }

	public static EyeIndex fromCode(final int x) {
		for (final EyeIndex t: EyeIndex.values())
			if (x == t.code) return t;
		VfxInformation.logger.warn("Unknown channel info: {}", x);
		return null;
	}

	@Override
	public String toString() {
		return label;
	}
}
