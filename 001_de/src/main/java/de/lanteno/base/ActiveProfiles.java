/*
 * Keeps the active profile names in one process-wide instance, in the order given and with repeats
 * dropped. When no profile has been set, the first read fills the set from the system property
 * named by PROFILES_PROPERTY, and each part goes through the same validation as an explicit set.
 */
package de.lanteno.base;

import com.google.common.base.Preconditions;

import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds activated (active) profiles
 */
public class ActiveProfiles {
  public static final String PROFILES_PROPERTY = "de.lanteno.config.profiles.active";

  private static final Logger LOGGER = LoggerFactory.getLogger(ActiveProfiles.class);

  private static ActiveProfiles instance;

  /**
   * The set is also the lock for every read and write of the profiles.
   */
  private final Set<String> profiles = new LinkedHashSet<>();

  public static ActiveProfiles getInstance() {
    if (instance == null) {
      instance = new ActiveProfiles();
    }
    return instance;
  }

  public String[] getActiveProfiles() {
    synchronized (profiles) {
      if (profiles.isEmpty()) {
        String property = System.getProperty(PROFILES_PROPERTY);
        if (LineSeparators.hasText(property)) {
          setActiveProfiles(LineSeparators.splitToArray(LineSeparators.trimWhitespace(property)));
        }
      }
    }
    return profiles.toArray(new String[] {});
  }

  /**
   * Replaces rather than appends, since the set is cleared first. A blank or '!'-prefixed entry
   * throws partway through and leaves the earlier entries in the set.
   */
  public void setActiveProfiles(String... profiles) {
    Preconditions.checkNotNull(profiles, "Profile array must not be null");
    synchronized (this.profiles) {
      this.profiles.clear();
      for (String activeProfile : profiles) {
        validateProfile(activeProfile);
        this.profiles.add(activeProfile);
      }
    }
  }

  private void validateProfile(String profile) {
    if (!LineSeparators.hasText(profile)) {
      throw new IllegalArgumentException("Invalid profile [" + profile + "]: must contain text");
    }
    if (profile.charAt(0) == '!') {
      throw new IllegalArgumentException(
          "Invalid profile [" + profile + "]: must not begin with ! operator");
    }
  }
}
