package de.lanteno.base;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents version information.
 * 
 */
public class Version implements Comparable {
  // Determines qualifier and optional qualifier number, e.g. "alpha1" -> ("alpha", "1").
  private static final Pattern QUALIFIER_PATTERN = Pattern.compile("^([a-zA-Z]+)(\\d+)?$");

  private static final String DOT_SEPARATOR = ".";
  private static final String DASH_SEPARATOR = "-";

  /**
   * Immutable. equals, hashCode and compareWith all use these five fields, so a new field must be
   * added to all three.
   */
  private final int major;
  private final int minor;
  private final int service;
  private final int build;
  /**
   * Null means no qualifier. A version without one sorts after the same numbers with one.
   */
  private final String qualifier;

  /**
   * Full constructor.
   *
   * @param major     major version
   * @param minor     minor version
   * @param service   service number
   * @param build     build number
   * @param qualifier optional qualifier
   */
  public Version(int major, int minor, int service, int build, String qualifier) {
    this.major = major;
    this.minor = minor;
    this.service = service;
    this.qualifier = qualifier;
    this.build = build;
  }

  /**
   * Constructor.
   *
   * @param major   major version
   * @param minor   minor version
   * @param service service number
   * @param build   build number
   */
  public Version(int major, int minor, int service, int build) {
    this(major, minor, service, build, null);
  }

  /**
   * Constructor.
   *
   * @param major   major version
   * @param minor   minor version
   * @param service service number
   */
  public Version(int major, int minor, int service) {
    // Build defaults to 0 and qualifier to null, the same as parse for missing parts.
    this(major, minor, service, 0, null);
  }

  /**
   * @param s version corresponding to MAJOR[.MINOR[.SERVICE[.BUILD]]][-QUALIFIER]
   */
  public static Version parse(String s) {
    Checks.checkNotEmpty(s, "empty or null version string: '" + s + "'");

    int major;
    int minor = 0;
    int service = 0;
    int build = 0;
    String qualifier = null;

    String subs[] = s.split("\\" + DASH_SEPARATOR); //$NON-NLS-1$
    if (subs.length > 1) {
      qualifier = subs[1];
    }
    // Missing parts stay 0 and a non-numeric part throws NumberFormatException, e.g. "2.5-rc1"
    // gives 2, 5, 0, 0 and qualifier "rc1".
    String[] parsings = subs[0].split("\\" + DOT_SEPARATOR); //$NON-NLS-1$
    major = Integer.valueOf(parsings[0]);
    if (parsings.length > 1) {
      minor = Integer.valueOf(parsings[1]);
    }
    if (parsings.length > 2) {
      service = Integer.valueOf(parsings[2]);
    }
    if (parsings.length > 3) {
      build = Integer.valueOf(parsings[3]);
    }
    return new Version(major, minor, service, build, qualifier);
  }

  /**
   * @return major version number
   */
  public int getMajor() {
    return major;
  }

  /**
   * @return minor version number
   */
  public int getMinor() {
    return minor;
  }

  /**
   * @return service version number
   */
  public int getService() {
    return service;
  }

  public int getBuild() {
    return build;
  }

  /**
   * @return qualifier or <code>null</code> (not empty string)
   */
  public String getQualifier() {
    return qualifier;
  }

  /**
   * Orders by major, minor, service and build numerically, then by qualifier, e.g. 1.0-rc1 < 1.0 <
   * 1.0.1.
   */
  public int compareWith(Version v) {
    int diff;
    // major
    diff = Integer.compare(major, v.major);
    if (diff != 0) {
      return diff;
    }
    // minor
    diff = Integer.compare(minor, v.minor);
    if (diff != 0) {
      return diff;
    }
    // service
    diff = Integer.compare(service, v.service);
    if (diff != 0) {
      return diff;
    }
    // build
    diff = Integer.compare(build, v.build);
    if (diff != 0) {
      return diff;
    }
    // qualifier
    if (qualifier == null) {
      // sort 'null' after all
      return (v.qualifier == null ? 0 : 1);
    } else if (v.qualifier == null) {
      return -1;
    } else if (qualifier.equals(v.qualifier)) {
      return 0;
    }
    // Both qualifiers must be letters with optional trailing digits, else
    // IllegalArgumentException, so sorting versions with other qualifiers can throw.
    Matcher m = QUALIFIER_PATTERN.matcher(qualifier);
    Matcher vM = QUALIFIER_PATTERN.matcher(v.qualifier);
    if (m.matches() && vM.matches()) {
      if (!m.group(1).equals(vM.group(1))) {
        // Different letter parts compare as whole strings, case-sensitively, e.g. "alpha10" before
        // "beta1".
        return Comparables.compareNullsFirst(qualifier, v.qualifier);
      }
      boolean mNumber = !Strings.isNullOrEmpty(m.group(2));
      boolean vMNumber = !Strings.isNullOrEmpty(vM.group(2));
      // Same letters: a bare qualifier sorts after a numbered one, so "rc2" < "rc".
      if (!mNumber) {
        return (vMNumber ? 1 : 0);
      }
      if (!vMNumber) {
        return -1;
      }

      // Digits compare as numbers, so "rc2" < "rc10". Digit runs beyond int range throw
      // NumberFormatException.
      return Comparables.compareNullsFirst(Integer.valueOf(m.group(2)), Integer.valueOf(vM.group(2)));
    }
    throw new IllegalArgumentException(MessageFormat.format("Qualifiers not parseable {0}/{1}", qualifier, //$NON-NLS-1$
        v.qualifier));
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

  /**
   * Representation with all parts and qualifier, nothing truncated.
   * @return full representation
   */
  public String toFullString() {
    return format(false, 0);
  }

  /**
   * Alias for {@link #toTruncatedString(int)} with zero parts.
   * @return short representation
   */
  public String toShortString() {
    return toTruncatedString(0);
  }

  /**
   * @param parts number of parts or at least one
   * @return string representation. Parts without content are truncated.
   */
  public String toTruncatedString(int parts) {
    return format(true, parts);
  }

  private String format(boolean doTruncate, int parts) {
    List<Integer> result = Lists.newArrayList(major, minor, service, build);
    if (doTruncate) {
      int highestNonZero = result.size();
      while (highestNonZero > 0 && result.get(highestNonZero - 1) == 0) {
        highestNonZero--;
      }
      result = result.subList(0, Math.max(highestNonZero, Math.max(1, parts)));
    }
    String joined = Joiner.on(DOT_SEPARATOR).join(result);
    // An empty qualifier is written like none, without the dash.
    if (!Strings.isNullOrEmpty(qualifier)) {
      joined += DASH_SEPARATOR + qualifier;
    }
    return joined;
  }

  /**
   * Is this version equal to or greater than the given one.
   *
   * @param version to compare this with
   * @return true if this is equal to or after given version
   */
  public boolean isAtLeast(Version version) {
    return compareWith(version) >= 0;
  }

  /**
   * Is this version greater than the given one.
   *
   * @param version to compare this with
   * @return true if this is after given version
   */
  public boolean isNewerThan(Version version) {
    return compareWith(version) > 0;
  }

  /**
   * Is this version less than the given one.
   *
   * @param version to compare this with
   * @return true if this is before given version
   */
  public boolean isOlderThan(Version version) {
    return compareWith(version) < 0;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + major;
    result = prime * result + minor;
    result = prime * result + service;
    result = prime * result + build;
    result = prime * result + (qualifier == null ? 0 : qualifier.hashCode());
    return result;
  }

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

  @Override
  public int compareTo(Object o) {
    // Non-Version arguments throw ClassCastException.
    return this.compareWith((Version) o);
  }
}
