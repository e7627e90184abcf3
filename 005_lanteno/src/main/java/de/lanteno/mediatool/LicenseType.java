package de.lanteno.mediatool;

import de.lanteno.core.property.ArriProperty;
import de.lanteno.core.license.License;
import de.lanteno.core.license.LicenseFeature;

/**
 * This lists the available license types and their mapping to {@link LicenseFeature}s
 * contained in a licensekey.
 */
public enum LicenseType implements ArriProperty, LicenseFeature {
	
	/**
	 * Codes are written as n - 8, giving 0 to 3 (TRIAL = 10 - 8 = 2), while F0 starts at 8. Types
	 * and features share one code space, so every code must stay unique; 4 to 7 are unassigned.
	 */
	TIME_UNLIMITED(8 - 8), // licenses that are not limited to a fixed time
	TIME_LIMITED(9 - 8), // licenses that expire on a fixed date (evaluations, events)
	TRIAL(10 - 8), // for the trial/demo version
	SUBSCRIPTION(11 - 8),
	
	// extra features
	F0(8),
	F1(9),
	F2(10),
	F3(11),
	F4(12),
	F5(13),
	F6(14),
	F7(15),
	F8(16),
	F9(17),
	F10(18),
	F11(19),
	F12(20),
	F13(21),
	F14(22),
	F15(23),
	F16(24),
	F17(25),
	F18(26),
	F19(27),
	F20(28),
	F21(29),
	F22(30),
	F23(31),
	F24(32),
	F25(33),
	F26(34),
	F27(35),
	F28(36),
	F29(37),
	F30(38),
	F31(39),
	F32(40),
	F33(41),
	F34(42),
	F35(43),
	F36(44),
	F37(45);

	private final int code;

	LicenseType(int code) {
		this.code = code;
	}

	@Override
	public int getCode() {
		return code;
	}
	
	/**
	 * returns the primary license to display
	 */
	public static LicenseType fromLicenseStatus(final License license) {
		// Fixed precedence when a license holds several types: TIME_UNLIMITED, TIME_LIMITED,
		// SUBSCRIPTION, then TRIAL. Returns null if it holds none.
		if (license.has(TIME_UNLIMITED)) {
			return TIME_UNLIMITED;
		} else if (license.has(TIME_LIMITED)) {
			return TIME_LIMITED;
		} else if (license.has(SUBSCRIPTION)) {
			return SUBSCRIPTION;
		} else if (license.has(TRIAL)) {
			return TRIAL;
		} else {
			return null;
		}
	}

}
