package de.lanteno.mediatool.licensing;

import de.lanteno.app.license.License;
import de.lanteno.jni.system.HardwareId;
import de.lanteno.mediatool.LicenseType;
import de.lanteno.mediatool.MediaTool;
import de.lanteno.mediatool.ReleaseDates;

import java.time.Instant;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps a stored license to one status. isValid tells whether the status permits use of the running
 * version.
 */
public enum LicenseStatus {

    /** The user has a valid license, but the update period is over. It is allowed to use
     *  any version released before the update period ran out.
     */
    LICENSE_ACTIVE_UPDATES_EXPIRED(true),
    /** The user has a valid license for this version and a valid service up-date period. */
    LICENSE_AND_UPDATES_ACTIVE(true),
    /** The user has a license, but his activation for time limited licenses is expired. */
    LICENSE_EXPIRED(false),
    /** The user has a license, but his activation for subscription licenses is expired. */
    SUBSCRIPTION_ACTIVATION_EXPIRED(false),
    /** The user has a license, but the update period is over and the running version is newer. */
    LICENSE_INVALID_FOR_VERSION(false),
    /** The user does not have a valid license at all. */
    NO_LICENSE(false),
    /** The hardware IDs don't match of the license and the current machine. */
    HARDWARE_ID_MISMATCH(false),
    /** A running trial license. */
    TRIAL_ACTIVE(true),
    /** An expired trial license. */
    TRIAL_EXPIRED(false),
    /** The hardware IDs don't match of the trial license and the current machine. */
    TRIAL_HARDWARE_ID_MISMATCH(false);

    private static final Logger LOG = LoggerFactory.getLogger(LicenseStatus.class);

    /**
     * License ids that fromLicense always reports as NO_LICENSE, whatever their type, hardware ID
     * or dates.
     */
    private static final String REVOKED_IDS[] = { "951ccd29-b19b-4f30-8210-02e0bc8b787a",
            "f3d867cf-c7d4-432e-8499-6f3d55a963f1",
            "3dee7ef2-1074-4c8f-bef5-8ded46aeaf5e",
            "460a1fd4-01ae-4f4c-b860-10c7fcbeea20",
            "d1573f35-03f8-4ea3-8032-e426a2bf6bbb",
            "987ab44f-4697-47df-95fa-1134638bf460",
            "97ce4549-a1cb-47a1-bc66-6aa37736e732",
            "221205cc-ba98-4283-bd8d-04e293e45dd5",
            "246b4837-cae4-4eaa-ad11-65cba6394504",
            "aef31f69-2595-44a8-8c11-33e5f239c15f",
            "dc9a789b-fefa-43b5-8625-ce992bbbc00f",
            "31680707-00ea-4825-b486-c092b382ca6c",
            "b48df999-3be5-4c11-b1f5-f6cbd91bff6e",
            "aeb0df89-2dd5-469e-b1a5-334cd2e4c1f4",
            "5556b037-4a11-43f7-b0db-9db679ffe14f",
            "94a8521d-c824-4d0a-89a4-f09e37351c32",
            "be064a59-e65e-4d55-a384-92bd51db8bda",
            "16bcabb3-25bb-43bc-93ef-f089bda5c06b",
            "3afb3552-4d32-4ab5-854c-26480d341221",
            "89bd3386-1ef1-4891-ba0d-2434ce329ea5"};

    private final boolean valid;

    LicenseStatus(boolean valid) {
        this.valid = valid;
    }

    /**
     * Checks run in a fixed order: type, revocation, hardware ID, then dates. A revoked license
     * therefore never reports a mismatch, and a license from another machine reports a mismatch
     * even if it has also expired.
     */
    @Nonnull
    public static LicenseStatus fromLicense(@Nullable final License license) {
        if (license == null || !license.hasType(LicenseType.TRIAL, LicenseType.TIME_LIMITED, LicenseType.TIME_UNLIMITED, LicenseType.SUBSCRIPTION)) {
            return NO_LICENSE;
        }

        // Matches on the string form of the id, so entries must use that exact form.
        if (Arrays.asList(REVOKED_IDS).contains(license.getId().toString())) {
            return NO_LICENSE;
        }

        // Licenses without a hardware ID are not bound to a machine and skip this check.
        if (license.getHardwareId() != null) {
            if (!HardwareId.of(license.getHardwareId()).matchesThisMachine()) {
                return license.hasType(LicenseType.TRIAL) ? TRIAL_HARDWARE_ID_MISMATCH : HARDWARE_ID_MISMATCH;
            }
        }

        if (license.hasType(LicenseType.TRIAL)) {
            // isBefore is strict, so a license whose end instant equals now still counts as
            // active.
            if (license.getValidUntil().isBefore(Instant.now())) {
                return TRIAL_EXPIRED;
            }
            else {
                return TRIAL_ACTIVE;
            }
        }
        else if (license.hasType(LicenseType.TIME_LIMITED, LicenseType.SUBSCRIPTION)) {
            if (license.getValidUntil().isBefore(Instant.now())) {
                return license.hasType(LicenseType.TIME_LIMITED) ? LICENSE_EXPIRED : SUBSCRIPTION_ACTIVATION_EXPIRED;
            }
            else {
                return LICENSE_AND_UPDATES_ACTIVE;
            }
        }
        else { // unlimited license
            // For unlimited licenses, validUntil is the end of the update period, not of the
            // license.
            if (license.getValidUntil().isBefore(Instant.now())) {
                // Updates that ended after this build was made still cover the running version.
                if (license.getValidUntil().isBefore(Instant.ofEpochMilli(MediaTool.buildTimestamp))) {
                    // The cut-off is the release of this version's minor line, or the build time
                    // if none is known. A service update inside a minor line the user was entitled
                    // to stays usable.
                    Instant serviceReleaseDate = ReleaseDates.findReleaseDate(MediaTool.version).orElseGet(() -> {
                        LOG.debug("No matching minor release found for {}, using build date {}", MediaTool.version.toVersionString(), Instant.ofEpochMilli(MediaTool.buildTimestamp).toString());
                        return Instant.ofEpochMilli(MediaTool.buildTimestamp);
                    });
                    if (license.getValidUntil().isBefore(serviceReleaseDate)) {
                        LOG.info("License not valid for this version, updates expired {}", license.getValidUntil());
                        return LICENSE_INVALID_FOR_VERSION;
                    }
                    LOG.info("Updates expired on {}, but allowing service update {} to its first minor release from {}", license.getValidUntil(), MediaTool.version.toVersionString(), serviceReleaseDate);
                }
                return LICENSE_ACTIVE_UPDATES_EXPIRED;
            }
            else {
                return LICENSE_AND_UPDATES_ACTIVE;
            }
        }

    }

    public boolean isValid() {
        return valid;
    }

}
