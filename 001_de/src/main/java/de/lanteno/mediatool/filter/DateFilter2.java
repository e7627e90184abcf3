/*
 * Filters items by a file timestamp, either the creation time or the last modified time. The
 * timestamp is tested against one or two bound dates at whole-day granularity in the default time
 * zone. Each bound is widened to its day edges, so a bound date counts as a full day.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.content.ResourceException;
import com.google.common.base.Preconditions;

import de.lanteno.media.components.index.MetadataType;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DateFilter2 extends AbstractFilter {

	private final DateField field;

	private final DateMatchMode2 mode;

	private final Date lowerBound;

	private final Date upperBound;

	DateFilter2(final @Nonnull DateField field, final @Nonnull DateMatchMode2 mode, final @Nonnull Date lowerBound, final @Nullable Date upperBound) {

		super(MetadataType.FILE_DATA);

		if (upperBound != null) {
			// Equal bounds are allowed; with BETWEEN, they select a single day.
			Preconditions.checkState(!lowerBound.after(upperBound), "lower bounds date cannot be after upper bounds date");
		}

		this.field = field;
		this.mode = mode;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}

	public boolean matches(@Nullable ViewItem f) {
		if (f == null) {
			return false;
		}
		Date date;
		try {
			date = field.equals(DateField.CREATED) ? f.getDetails().getCreationTime() : f.getModifiedDate();
			// A null date throws IllegalStateException out of matches. Only ResourceException is
			// caught and turned into a logged non-match.
			Preconditions.checkState(date != null, "date cannot be null");
		} catch (final ResourceException e) {
			MediaFilter.LOG.error("Error extracting created date of item " + f, e);
			return false;
		}

		switch (mode) {

		case BEFORE:
			// BEFORE includes the whole bound day. With a bound at 14:00 on some day, any time
			// before the following midnight passes.
			return date.before(startOfNextDay(lowerBound));

		case AFTER:
			// AFTER also includes the whole bound day, counting from its midnight.
			return !date.before(startOfDay(lowerBound));

		case BETWEEN:
			return !date.before(startOfDay(lowerBound)) && date.before(startOfNextDay(upperBound));

		}

		return false;
	}

	private Date startOfDay(final Date date) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Rebuilds the calendar at midnight of the same day. The milliseconds are cleared
		// separately because this set call leaves them unchanged.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	private Date startOfNextDay(final Date date) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Adding a day through the calendar rolls over months and years, so the last day of a
		// month moves to the first of the next month.
		calendar.add(Calendar.DATE, 1);
		return startOfDay(calendar.getTime());
	}

	@Override
	public boolean apply(@Nullable ViewItem input) {
		return matches(input);
	}

}
