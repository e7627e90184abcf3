package de.lanteno.mediatool.licensing;

import de.lanteno.license.License;
import de.lanteno.jni.system.MachineId;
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
 * Track license and machine state.
 */
public enum LicenseState
{
    /** Beta license present and not expired, but not accepted. */
    BETA_NOT_ACCEPTED(false),

    /** Perpetual license active but update period expired. */
    LICENSE_ACTIVE_UPDATES_EXPIRED(true),

    /** User is all set. */
    LICENSE_AND_UPDATES_ACTIVE(true),

    /** License is time-limited and expiry date has passed. */
    LICENSE_EXPIRED(false),

    /** No valid perpetual or time-unlimited license found that is valid for this major or minor version. */
    LICENSE_INVALID_FOR_VERSION(false),

    /** No license found at all, not even trial. */
    NO_LICENSE(false),

    /** An otherwise valid license is present, but the hardware id does not match. */
    HARDWARE_ID_MISMATCH(false),

    /** Trial license active, but still not expired in time. */
    TRIAL_ACTIVE(true),

    /** Trial license expired. */
    TRIAL_EXPIRED(false),

    /** Trial license whose hardware does not match the machine the license was activated on. */
    TRIAL_HARDWARE_ID_MISMATCH(false);

    private static final Logger LOG = LoggerFactory.getLogger(LicenseState.class);

    private final boolean usable;
    /**
     * Any UID in this list evaluates to NO_LICENSE regardless of flags or dates. Entries must
     * equal getUid().toString() exactly.
     */
    private static String[] BLOCKED_UIDS = {
        "951ccd29-b19b-4f30-8210-02e0bc8b787a",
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
        "94a8521d-c824-4d0a-89a4-f09e37351c32"
    };

    LicenseState(final boolean usable)
    {
        this.usable = usable;
    }

    /**
     * The checks run in a fixed order: null, flags or blocked UID first, then hardware, then
     * trial, then time-limited or beta, then perpetual. A hardware mismatch is therefore reported
     * even for an expired license.
     */
    @Nonnull
    public static LicenseState evaluate(@Nullable final License license)
    {
        LicenseState state;

        if(license == null ||
                !license.hasAnyFlag(
                        LicenseType.BETA,
                        LicenseType.TRIAL,
                        LicenseType.TIME_LIMITED,
                        LicenseType.TIME_UNLIMITED) ||
                Arrays.asList(BLOCKED_UIDS).contains(license.getUid().toString())) {
            state = NO_LICENSE;
        } else if(license.getHardwareId() != null && !MachineId.fromBytes(license.getHardwareId()).matchesCurrent()) {
            state = license.hasFlag(LicenseType.TRIAL) ? // special case for trial licenses
                    TRIAL_HARDWARE_ID_MISMATCH : HARDWARE_ID_MISMATCH;
        } else if(license.hasFlag(LicenseType.TRIAL)) {
            // Every path past this point calls getExpires() without a null check, so such licenses
            // must carry an expiry.
            if(license.getExpires().isBefore(Instant.now())) {
                state = TRIAL_EXPIRED;
            } else {
                state = TRIAL_ACTIVE;
            }
        } else if(license.hasAnyFlag(LicenseType.TIME_LIMITED, LicenseType.BETA)) {
             if(license.getExpires().isBefore(Instant.now())) {
                 state = LICENSE_EXPIRED;
             } else if(license.hasFlag(LicenseType.BETA)) {
                 state = BETA_NOT_ACCEPTED;
             } else {
                 state = LICENSE_AND_UPDATES_ACTIVE;
             }
        } else if (license.getExpires().isBefore(Instant.now())) {
            // check for version bump
            if(license.getExpires().isBefore(Instant.ofEpochMilli(MediaTool.buildTimestamp))) {

                // allow the first minor release of this version even after the update expiry date
                Instant minorReleaseDate = ReleaseDates.findReleaseDate(MediaTool.version)
                        .orElseGet(() -> {
                            LOG.debug("No matching minor release found for {}, using build date {}", MediaTool.version.toShortString(), Instant.ofEpochMilli(MediaTool.buildTimestamp).toString());
                            return Instant.ofEpochMilli(MediaTool.buildTimestamp);
                        });
                if(license.getExpires().isBefore(minorReleaseDate)) {
                    LOG.info("License not valid for this version, updates expired {}", license.getExpires());
                    state = LICENSE_INVALID_FOR_VERSION;
                } else {
                    LOG.info("Updates expired on {}, but allowing service update {} to its first minor release from {}", license.getExpires(), MediaTool.version.toShortString(), minorReleaseDate);
                    state = LICENSE_ACTIVE_UPDATES_EXPIRED;
                }
            } else {
                // The build predates the update expiry, so this version was released within the
                // paid period.
                state = LICENSE_ACTIVE_UPDATES_EXPIRED;
            }
        } else {
            state = LICENSE_AND_UPDATES_ACTIVE;
        }
        return state;
    }

    public boolean isUsable()
    {
        return usable;
    }
}
