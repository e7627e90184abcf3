/*
 * Maps each major.minor release to its release day and looks that day up for a given version.
 * findReleaseDate keeps only entries whose major and minor equal the query's, ignoring any further
 * version parts. It returns the first match as midnight UTC, or an empty Optional when nothing
 * matches.
 */
package de.lanteno.mediatool;

import de.lanteno.base.Version;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Month;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReleaseDates {
	
	private static final Logger log = LoggerFactory.getLogger(ReleaseDates.class);
	
	/**
	 * Holds one entry per major.minor; lookups take the first match, so a later duplicate pair
	 * would never be returned.
	 */
	private static final ReleaseEntry[] RELEASES = new ReleaseEntry[] {
			new ReleaseEntry(Version.parse("1.0"), LocalDate.of(2016, Month.SEPTEMBER.getValue(), 5)),
			new ReleaseEntry(Version.parse("1.1"), LocalDate.of(2016, Month.NOVEMBER.getValue(), 30)),
			new ReleaseEntry(Version.parse("1.2"), LocalDate.of(2017, Month.FEBRUARY.getValue(), 15)),
			new ReleaseEntry(Version.parse("1.3"), LocalDate.of(2017, Month.AUGUST.getValue(), 2)),
			new ReleaseEntry(Version.parse("1.4"), LocalDate.of(2018, Month.JANUARY.getValue(), 3)),
			new ReleaseEntry(Version.parse("1.5"), LocalDate.of(2018, Month.JUNE.getValue(), 19)),
			new ReleaseEntry(Version.parse("1.6"), LocalDate.of(2019, Month.FEBRUARY.getValue(), 25)),
			new ReleaseEntry(Version.parse("1.7"), LocalDate.of(2019, Month.OCTOBER.getValue(), 24)),
			new ReleaseEntry(Version.parse("1.8"), LocalDate.of(2020, Month.MAY.getValue(), 21))

	};
	
	/**
	 * Example: 1.7.3 matches the 1.7 entry and yields its date at 00:00 UTC; 2.0 matches nothing
	 * and yields empty.
	 */
	@Nonnull
	public static Optional<Instant> findReleaseDate(final Version version) {
		return Arrays.stream(RELEASES)
			.filter(release ->
				release.getVersion().getMajor() == version.getMajor() &&
				release.getVersion().getMinor() == version.getMinor())
				.map(ReleaseEntry::getDate)
				.map(date -> date.atStartOfDay().toInstant(ZoneOffset.UTC))
				.findFirst();
	}
		

}
