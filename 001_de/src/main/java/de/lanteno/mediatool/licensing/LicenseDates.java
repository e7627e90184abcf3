/*
 * Converts license expiry instants to java.util.Date for display; a null license maps to the
 * epoch, and the zone round-trip leaves the instant unchanged.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.license.License;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Date;

/**
 * Date utility methods.
 */
public final class LicenseDates
{
    static Date toDate(License license) {
        return toDate(license != null ? license.getExpires() : Instant.ofEpochSecond(0));
    }

    static Date toDate(Instant instant) {
        return Date.from(instant.atZone(ZoneId.systemDefault()).toInstant());
    }
}
