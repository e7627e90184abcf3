/*
 * Turns a license's expiry, or a raw Instant, into a java.util.Date; a null license is mapped to
 * epoch second zero rather than rejected.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.license.License;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Date;

final public class DateUtils {

    static Date toDate(License license) {
        return toDate(license != null ? license.getExpires() : Instant.ofEpochSecond(0));
    }

    static Date toDate(Instant time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }
}
