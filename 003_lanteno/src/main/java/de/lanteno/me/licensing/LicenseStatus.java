package de.lanteno.me.licensing;

import de.lanteno.inject.license.License;
import de.lanteno.jni.system.MachineId;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Result of checking a license against this machine, the clock and the build time; the flag is
 * read through getGrantsUpdates.
 */
public enum LicenseStatus {

  LICENSE_ACTIVE_UPDATES_EXPIRED(true),
  LICENSE_AND_UPDATES_ACTIVE(true),
  LICENSE_EXPIRED(false),
  LICENSE_INVALID_FOR_VERSION(false),
  NO_LICENSE(false),
  HARDWARE_ID_MISMATCH(false);

  private static final Logger log = LoggerFactory.getLogger(LicenseStatus.class);

  private static final String[] blockedHashes = {};

  private final boolean grantsUpdates;

  LicenseStatus(boolean grantsUpdates) {
    this.grantsUpdates = grantsUpdates;
  }

  /**
   * Evaluates license status from optional {@link License}.
   *
   * @param license optional {@link License}, {@code null} if not found
   * @param lastChangeMillis version timestamp in epoch milliseconds
   * @return license status enum, never {@code null}
   */
  @Nonnull
  public static LicenseStatus resolve(@Nullable License license, long lastChangeMillis) {
    final LicenseStatus result;
    // A license counts only if it carries a term feature and its uid string is not in
    // blockedHashes; otherwise the result is NO_LICENSE.
    if (license != null && license.hasAnyFeature(LicenseFeatureId.TIME_LIMITED, LicenseFeatureId.TIME_UNLIMITED) &&
            !Arrays.asList(blockedHashes).contains(license.getUid().toString())) {
      // The hardware check runs first, so a license bound to another machine is rejected before
      // any expiry is looked at.
      if (license.getHardwareId() != null && !MachineId.fromBytes(license.getHardwareId()).matchesCurrent()) {
        result = HARDWARE_ID_MISMATCH;
      } else if (license.hasFeature(LicenseFeatureId.TIME_LIMITED)) {
        // For a time-limited license the expiry ends the license itself.
        if (license.getExpires().isBefore(Instant.now())) {
          result = LICENSE_EXPIRED;
        } else {
          result = LICENSE_AND_UPDATES_ACTIVE;
        }
        // existing license without limitation
      } else if (license.getExpires().isBefore(Instant.now())) {
        if (license.getExpires().isBefore(Instant.ofEpochMilli(lastChangeMillis))) {
          // updates expired before this version
          log.info("License not valid for this version, updates expired {}", license.getExpires());
          result = LICENSE_INVALID_FOR_VERSION;
        } else {
          result = LICENSE_ACTIVE_UPDATES_EXPIRED;
        }
      } else {
        result = LICENSE_AND_UPDATES_ACTIVE;
      }
    } else {
      result = NO_LICENSE;
    }
    return result;
  }

  /**
   * @return {@code true} if this status represents an active license, {@code false} otherwise
   */
  public boolean getGrantsUpdates() {
    return grantsUpdates;
  }
}
