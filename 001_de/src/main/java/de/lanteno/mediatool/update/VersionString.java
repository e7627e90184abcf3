/*
 * Parses version strings in two layouts and records which one was used, so the version can be
 * printed back in the same layout. Dotted input goes to Version.parse, and six-digit input is
 * split 1-2-3 into major, minor and build.
 */
package de.lanteno.mediatool.update;

import de.lanteno.base.Checks;
import de.lanteno.base.Version;

/**
 * Version info that may be a dotted version string (3.0.52) or a compact
 * fixed-digit version string (301052).
 * <p>
 * This is a helper around Version that preserves the version string format.
 */
public class VersionString {

	private final Version version;
	private final boolean fixedDigitFormat;

	private VersionString(Version version, boolean fixedDigitFormat) {
		this.version = version;
		this.fixedDigitFormat = fixedDigitFormat;
	}

	public static VersionString parse(String versionString) {
		Checks.checkNotEmpty(versionString, "empty or null version string: '" + versionString + "'");

		// Any dot selects the dotted layout whatever the length. Only dotless strings of exactly
		// six characters are split: 301052 gives major 3, minor 1, patch 0 and build 52.
		// Non-digits make Integer.valueOf throw.
		if (versionString.contains(".")) {
			Version version = Version.parse(versionString);
			return new VersionString(version, false);
		} else if (versionString.length() == 6) {
			Integer major = Integer.valueOf(versionString.substring(0, 1));
			Integer minor = Integer.valueOf(versionString.substring(1, 3));
			Integer build = Integer.valueOf(versionString.substring(3, 6));
			Version version = new Version(major, minor, 0, build);
			return new VersionString(version, true);
		} else {
			throw new IllegalArgumentException("Version string could not be parsed: " + versionString);
		}
	}

	private static String padDigits(int input, int digits) {
		String output = input + "";
		// A part wider than its slot throws instead of being truncated; minor 100 does not fit two
		// digits. Shorter values get leading zeros, so 1 in three digits becomes 001.
		if (output.length() > digits) {
			throw new IllegalArgumentException(
				"Value '" + input + "' has too many digits, maximum allowed is " + digits);
		}
		while (output.length() < digits) {
			output = "0" + output;
		}

		return output;
	}


	public Version getVersion() {
		return version;
	}

	public String getVersionString() {
		return fixedDigitFormat ? fixedDigitString() : version.toFullString();
	}

	public String getShortVersionString() {
		// Dotted versions are cut to three parts, while fixed-digit ones print the same six digits
		// here as in getVersionString.
		return fixedDigitFormat ? fixedDigitString() : version.toTruncatedString(3);
	}

	private String fixedDigitString() {
		return padDigits(version.getMajor(), 1)
			+ padDigits(version.getMinor(), 2)
			+ padDigits(version.getBuild(), 3);
	}

	@Override
	public String toString() {
		return "VersionAdapter{"
			+ "version=" + version
			+ ", isFixedDigitFormat=" + fixedDigitFormat + "}";
	}
}
