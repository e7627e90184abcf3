/*
 * Holds an immutable version made of major, minor, service and build numbers plus an optional
 * qualifier. parse builds it from text, and the format method renders it back in full or with
 * trailing zero fields dropped. compareVersion orders by the four numbers and then by qualifier,
 * and a version without a qualifier ranks above one that has a qualifier. compareTo and the
 * isAtLeast, isGreaterThan and isLessThan checks all delegate to compareVersion, so sorting
 * versions whose qualifiers cannot be parsed throws.
 */
package de.lanteno.base;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparable {

	private static final Pattern QUALIFIER_PATTERN = Pattern.compile("^([a-zA-Z]+)(\\d+)?$");

	private static final String DOT = ".";
	private static final String DASH = "-";

	private final int major;
	private final int minor;
	private final int service;
	private final int build;

	private final String qualifier;

	public Version(int major, int minor, int service, int build, String qualifier) {
		this.major = major;
		this.minor = minor;
		this.service = service;
		this.qualifier = qualifier;
		this.build = build;
	}

	public Version(int major, int minor, int service, int build) {
		this(major, minor, service, build, null);
	}

	public Version(int major, int minor, int service) {
		this(major, minor, service, 0, null);
	}

	public static Version parse(String verString) {
		EmptyChecks.requireNonEmptyWithMessage(verString, "empty or null version string: '" + verString + "'");

		int major = 0;
		int minor = 0;
		int service = 0;
		int build = 0;
		String qualifier = null;

		String[] dashSplitted = verString.split("\\" + DASH);
		if (dashSplitted.length > 1) {
			qualifier = dashSplitted[1];
		}

		String[] dotSplitted = dashSplitted[0].split("\\" + DOT);
		major = Integer.valueOf(dotSplitted[0]);

		if (dotSplitted.length > 1) {
			minor = Integer.valueOf(dotSplitted[1]);
		}
		if (dotSplitted.length > 2) {
			service = Integer.valueOf(dotSplitted[2]);
		}
		if (dotSplitted.length > 3) {
			build = Integer.valueOf(dotSplitted[3]);
		}

		return new Version(major, minor, service, build, qualifier);
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getService() {
		return service;
	}

	public int getBuild() {
		return build;
	}

	public String getQualifier() {
		return qualifier;
	}

	public int compareVersion(Version other) {

		// major
		int result = Integer.compare(major, other.major);
		if (result != 0) {
			return result;
		}

		// minor
		result = Integer.compare(minor, other.minor);
		if (result != 0) {
			return result;
		}

		// service
		result = Integer.compare(service, other.service);
		if (result != 0) {
			return result;
		}

		// build
		result = Integer.compare(build, other.build);
		if (result != 0) {
			return result;
		}

		// A version without a qualifier counts as a release and ranks above a qualified one, for
		// example 1.0 compared with 1.0-rc1 returns 1.
		if (qualifier == null) {
			return other.qualifier == null ? 0 : 1;
		}
		if (other.qualifier == null) {
			return -1;
		}
		if (qualifier.equals(other.qualifier)) {
			return 0;
		}

		// Qualifiers must be letters optionally followed by digits. When the letter parts match, a
		// qualifier without a number ranks higher ("beta" is greater than "beta2"), and two
		// numbers are compared numerically, so "rc2" is less than "rc10". When the letter parts
		// differ, the whole qualifier strings go to CompareUtils.compareNullable. Anything else,
		// such as "1a", throws below.
		Matcher q1 = QUALIFIER_PATTERN.matcher(qualifier);
		Matcher q2 = QUALIFIER_PATTERN.matcher(other.qualifier);
		if (q1.matches() && q2.matches()) {
			if (!q1.group(1).equals(q2.group(1))) {
				return CompareUtils.compareNullable(qualifier, other.qualifier);
			} else {
				boolean hasNumber1 = !Strings.isNullOrEmpty(q1.group(2));
				boolean hasNumber2 = !Strings.isNullOrEmpty(q2.group(2));
				if (!hasNumber1) {
					return hasNumber2 ? 1 : 0;
				} else if (!hasNumber2) {
					return -1;
				} else {
					return CompareUtils.compareNullable(Integer.valueOf(q1.group(2)), Integer.valueOf(q2.group(2)));
				}
			}

		}

		throw new IllegalArgumentException(MessageFormat.format("Qualifiers not parseable {0}/{1}", qualifier, other.qualifier));
	}

	@Override
	public String toString() {
		return "Version{" +
				"major=" + major +
				", minor=" + minor +
				", service=" + service +
				", build=" + build +
				", qualifier='" + qualifier + '\'' +
				'}';
	}

	public String toFullString() {
		return format(false, 0);
	}

	public String toShortString() {
		return toTruncatedString(0);
	}

	public String toTruncatedString(int minComponents) {
		return format(true, minComponents);
	}

	private String format(boolean truncateToHighestNonZero, int minComponents) {
		List<Integer> ints = Lists.newArrayList(major, minor, service, build);
		if (truncateToHighestNonZero) {
			int highestNonZero = ints.size();
			while (highestNonZero > 0 && ints.get(highestNonZero - 1) == 0) {
				highestNonZero--;
			}
			ints = ints.subList(0, Math.max(highestNonZero, Math.max(1, minComponents)));
		}

		String version = Joiner.on(".").join(ints);
		if (!Strings.isNullOrEmpty(qualifier)) {
			version += DASH + qualifier;
		}
		return version;
	}

	public boolean isAtLeast(Version version) {
		return compareVersion(version) >= 0;
	}

	public boolean isGreaterThan(Version version) {
		return compareVersion(version) > 0;
	}

	public boolean isLessThan(Version version) {
		return compareVersion(version) < 0;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + major;
		result = prime * result + minor;
		result = prime * result + service;
		result = prime * result + build;
		result = prime * result + ((qualifier == null) ? 0 : qualifier.hashCode());
		return result;
	}

	/**
	 * All five fields are checked, which matches what hashCode mixes in.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Version other = (Version) obj;
		if (major != other.major) {
			return false;
		}
		if (minor != other.minor) {
			return false;
		}
		if (build != other.build) {
			return false;
		}
		if (qualifier == null) {
			if (other.qualifier != null) {
				return false;
			}
		} else if (!qualifier.equals(other.qualifier)) {
			return false;
		}
		if (service != other.service) {
			return false;
		}
		return true;
	}

	/**
	 * The argument is cast, so comparing with a non-Version throws ClassCastException.
	 */
	@Override
	public int compareTo(Object o) {
		return compareVersion((Version) o);
	}
}
