/*
 * Tests one of an item's dates (creation, last modification or recording) against configured
 * bounds with BEFORE, AFTER or BETWEEN. The bounds are widened to whole days in the default time
 * zone: the lower bound becomes the start of its day, and the upper bound becomes the start of the
 * following day. An item that is null, or whose date is null or cannot be read, never matches.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Preconditions;

import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.index.MetadataType;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Filter for the created date, last modified date or recorded date of an item.
 * 
 */
public class DateFilter2 extends AbstractMediaFilter {

	private final DateType dateType;

	private final DateMatchMode2 matchMode;

	private final Date lowerBound;

	private final Date upperBound;

	DateFilter2(@Nonnull DateType dateType, @Nonnull DateMatchMode2 matchMode, @Nonnull Date lowerBound, @Nullable Date upperBound) {
		super(MetadataType.FILE_DATA);
		if (null != upperBound) {
			// A lower bound later than the upper bound is rejected at construction with
			// IllegalStateException. A null upper bound skips this check.
			Preconditions.checkState(!lowerBound.after(upperBound), "lower bounds date cannot be after upper bounds date");
		}
		this.dateType = dateType;
		this.matchMode = matchMode;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}

	public boolean matches(@Nullable MediaItem item) {

		if (null == item) {
			return false;
		}

		final Date date;
		try {
			switch (dateType) {

			case CREATED:
				date = item.getFileInfo().getCreationDate();
				break;

			case LAST_MODIFIED:
				date = item.getLastModified();
				break;

			case RECORDED:
				date = item.getRecordedDate();
				break;

			default:
				FilterManager.log.error("Cannot handle filter date type {}", dateType);
				return false;
			}
		}
		catch (IOException ioe) {
			// An I/O failure while reading the date is logged and counts as no match instead of
			// propagating.
			FilterManager.log.error("Error extracting created date of item " + item, ioe);
			return false;
		}
		// Only the recorded date may be missing. A null creation or modification date throws
		// IllegalStateException.
		Preconditions.checkState(date != null || DateType.RECORDED.equals(dateType), "date cannot be null");
		
		if (date == null) {
			FilterManager.log.debug("{} date of item {} is null and cannot be compared", dateType.getLabel(), LogFormatter.describe(item));
			return false;
		}

		switch (matchMode) {

		case BEFORE:
			// BEFORE includes the whole day of the bound. If the bound is 14:30 on day D, any date
			// before midnight that starts D+1 matches, including 23:59 on D.
			return date.before(startOfNextDay(lowerBound));

		case AFTER:
			// AFTER also includes the whole bound day, counting from the midnight at its start.
			return !date.before(startOfDay(lowerBound));

		case BETWEEN:
			// Both bound days are included in full: from midnight of the lower day up to, but not
			// including, midnight after the upper day.
			return !date.before(startOfDay(lowerBound)) && date.before(startOfNextDay(upperBound));

		default:
			return false;
		}
	}
	
	/**
	 * Truncates to midnight in the default time zone by resetting the hour, minute, second and
	 * millisecond fields.
	 */
	private Date startOfDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		cal.set(year, month, day, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	
	/**
	 * Calendar.add rolls over months and years, so Dec 31 becomes Jan 1 of the next year before it
	 * is truncated.
	 */
	private Date startOfNextDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return startOfDay(cal.getTime());
	}

	@Override
	public boolean apply(@Nullable Object input) {
		return matches((MediaItem) input);
	}
}
