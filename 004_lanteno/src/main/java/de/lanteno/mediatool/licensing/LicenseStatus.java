/*
 * Classifies a license into one of nine statuses, each carrying whether the program may be used.
 * fromLicense checks in a fixed order, and the first match wins: a missing license, an unsupported
 * type or a listed ID, then the hardware binding, then expiry by license kind. Only the last
 * branch weighs the build timestamp and the running version's first minor release date, logging
 * which way it decided.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.license.License;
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

public enum LicenseStatus {
    LICENSE_ACTIVE_UPDATES_EXPIRED(true),
    LICENSE_AND_UPDATES_ACTIVE(true),
    LICENSE_EXPIRED(false),
    LICENSE_INVALID_FOR_VERSION(false),
    NO_LICENSE(false),
    HARDWARE_ID_MISMATCH(false),
    TRIAL_ACTIVE(true),
    TRIAL_EXPIRED(false),
    TRIAL_HARDWARE_ID_MISMATCH(false);

    private static final Logger log = LoggerFactory.getLogger(LicenseStatus.class);

    /**
     * True for exactly three statuses: TRIAL_ACTIVE, LICENSE_AND_UPDATES_ACTIVE and
     * LICENSE_ACTIVE_UPDATES_EXPIRED.
     */
    private final boolean active;

    /**
     * License IDs, compared as strings against License.getId().toString(); a match returns
     * NO_LICENSE before any other check runs.
     */
    private static final String[] blockedIds = {
            "951ccd29-b19b-4f30-8210-02e0bc8b787a", "f3d867cf-c7d4-432e-8499-6f3d55a963f1",
            "3dee7ef2-1074-4c8f-bef5-8ded46aeaf5e", "460a1fd4-01ae-4f4c-b860-10c7fcbeea20",
            "d1573f35-03f8-4ea3-8032-e426a2bf6bbb", "987ab44f-4697-47df-95fa-1134638bf460",
            "97ce4549-a1cb-47a1-bc66-6aa37736e732", "221205cc-ba98-4283-bd8d-04e293e45dd5",
            "246b4837-cae4-4eaa-ad11-65cba6394504", "aef31f69-2595-44a8-8c11-33e5f239c15f",
            "dc9a789b-fefa-43b5-8625-ce992bbbc00f", "31680707-00ea-4825-b486-c092b382ca6c",
            "b48df999-3be5-4c11-b1f5-f6cbd91bff6e", "aeb0df89-2dd5-469e-b1a5-334cd2e4c1f4",
            "5556b037-4a11-43f7-b0db-9db679ffe14f", "94a8521d-c824-4d0a-89a4-f09e37351c32",
            "be064a59-e65e-4d55-a384-92bd51db8bda", "16bcabb3-25bb-43bc-93ef-f089bda5c06b",
            "3afb3552-4d32-4ab5-854c-26480d341221", "89bd3386-1ef1-4891-ba0d-2434ce329ea5"
    };

    LicenseStatus(boolean active) {
        this.active = active;
    }

    @Nonnull
    public static LicenseStatus fromLicense(@Nullable License license) {
        LicenseStatus status;
        if(license == null || !license.isOfType(LicenseType.TRIAL, LicenseType.TIME_LIMITED, LicenseType.TIME_UNLIMITED) || Arrays.asList(blockedIds).contains(license.getId().toString())) {
            status = NO_LICENSE;
        } else if(license.getHardwareId() != null && !HardwareId.from(license.getHardwareId()).matchesCurrentMachine()) {
            status = license.isOfType(LicenseType.TRIAL) ? TRIAL_HARDWARE_ID_MISMATCH : HARDWARE_ID_MISMATCH;
        } else if(license.isOfType(LicenseType.TRIAL)) {
            // isBefore is strict, so an expiration exactly equal to now still counts as not
            // expired, here and in the later branches.
            if(license.getExpiration().isBefore(Instant.now())) {
                status = TRIAL_EXPIRED;
            } else {
                status = TRIAL_ACTIVE;
            }
        } else if(license.isOfType(LicenseType.TIME_LIMITED)) {
            if(license.getExpiration().isBefore(Instant.now())) {
                status = LICENSE_EXPIRED;
            } else {
                status = LICENSE_AND_UPDATES_ACTIVE;
            }
        } else {
            // Reached by licenses of the allowed types that are neither trial nor time-limited; an
            // expiration here ends updates, and usage ends only if the running version is too new.
            if(license.getExpiration().isBefore(Instant.now())) {
                // Give user the chance to update if his update expiration date is after the builddate of the minor release the
                // user is running whose minor release was last shipped before the update expiration date.
                if (license.getExpiration().isBefore(Instant.ofEpochMilli(MediaTool.buildTimestamp))) {
                    // When no release date is found, the fallback is the build timestamp, which
                    // the expiration is already known to precede, so that case always yields
                    // LICENSE_INVALID_FOR_VERSION.
                    Instant versionAvailableDate = ReleaseDates.firstMinorReleaseDate(MediaTool.version)
                            .orElseGet(() -> {
                                log.debug("No matching minor release found for {}, using build date {}", MediaTool.version.toDisplayString(), Instant.ofEpochMilli(MediaTool.buildTimestamp).toString());
                                return Instant.ofEpochMilli(MediaTool.buildTimestamp);
                            });
                    if (license.getExpiration().isBefore(versionAvailableDate)) {
                        log.info("License not valid for this version, updates expired {}", license.getExpiration());
                        status = LICENSE_INVALID_FOR_VERSION;
                    } else {
                        log.info("Updates expired on {}, but allowing service update {} to its first minor release from {}", license.getExpiration(), MediaTool.version.toDisplayString(), versionAvailableDate);
                        status = LICENSE_ACTIVE_UPDATES_EXPIRED;
                    }
                } else {
                    // An expiration on or after the build timestamp means this build was made
                    // before updates ended, so it stays usable.
                    status = LICENSE_ACTIVE_UPDATES_EXPIRED;
                }
            } else {
                status = LICENSE_AND_UPDATES_ACTIVE;
            }
        }
        return status;
    }

    public boolean isActive() {
        return active;
    }
}
