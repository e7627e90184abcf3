package de.lanteno.mediatool.licensing;

import de.lanteno.core.license.LicenseState;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Date;

final public class DateUtils {

    static Date toDate(LicenseState license) {
        return toDate(license != null ? license.getExpiration() : Instant.ofEpochSecond(0));
    }

    static Date toDate(Instant time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }
}
