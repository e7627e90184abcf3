package de.lanteno.mediatool;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Month;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nonnull;

import de.lanteno.base.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReleaseDates {

    private static final Logger log = LoggerFactory.getLogger(ReleaseDates.class);

    /**
     * Entries are matched by major and minor only. Keep one entry per major.minor, since only the
     * first match is used.
     */
    private static final ReleaseEntry[] RELEASES = {
        new ReleaseEntry(Version.parse("1.0"), LocalDate.of(2016, Month.SEPTEMBER.getValue(), 5)),
        new ReleaseEntry(Version.parse("1.1"), LocalDate.of(2016, Month.NOVEMBER.getValue(), 30)),
        new ReleaseEntry(Version.parse("1.2"), LocalDate.of(2017, Month.FEBRUARY.getValue(), 15)),
        new ReleaseEntry(Version.parse("1.3"), LocalDate.of(2017, Month.AUGUST.getValue(), 2)),
        new ReleaseEntry(Version.parse("1.4"), LocalDate.of(2018, Month.JANUARY.getValue(), 3)),
        new ReleaseEntry(Version.parse("1.5"), LocalDate.of(2018, Month.JUNE.getValue(), 19)),
        new ReleaseEntry(Version.parse("1.6"), LocalDate.of(2019, Month.FEBRUARY.getValue(), 25)),
        new ReleaseEntry(Version.parse("1.7"), LocalDate.of(2019, Month.OCTOBER.getValue(), 24))
    };

    /**
     * Looks up the instant in time on which this version, as given by the
     * {@link Version} <code>v</code>, was released. Return {@code Optional.empty()} if
     * it is not found.
     * @param v Version to check for release date
     * @return Release date, or {@code Optional.empty()}.
     */
    @Nonnull
    public static Optional<Instant> findReleaseDate(Version v) {
        // The patch level is ignored: 1.6.3 matches the 1.6 entry and yields its date at 00:00
        // UTC, not local midnight. A version missing from the table, such as 1.8, gives
        // Optional.empty().
        return Arrays.stream(RELEASES)
            .filter(entry -> entry.getVersion().getMajor() == v.getMajor()
                    && entry.getVersion().getMinor() == v.getMinor())
            .map(ReleaseEntry::getDate)
            .map(date -> date.atStartOfDay().toInstant(ZoneOffset.UTC))
            .findFirst();
    }
}
