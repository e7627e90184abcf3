/*
 * Converts license expiry instants into java.util.Date values; a null license yields the epoch
 * start, so licenseToDate returns a date even without a license.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.app.license.License;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Date;

public final class LicenseDates {

    static Date licenseToDate(final License license) {
        return instantToDate(license != null ? license.getValidUntil() : Instant.ofEpochSecond(0));
    }

    static Date instantToDate(final Instant instant) {
        return Date.from(instant.atZone(ZoneId.systemDefault()).toInstant());
    }

}
