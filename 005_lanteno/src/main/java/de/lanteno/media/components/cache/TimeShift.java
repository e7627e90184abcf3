package de.lanteno.media.components.cache;

import java.util.Calendar;
import java.util.Date;

/**
 * This class is responsible for shifting an older file time to a new time base.
 * It is initialized with a origin date (the old time base) and the 
 * target date we want to file to ideally show.
 * The Date -> Calendar conversion is cached in this class and it can be used 
 * to shift multiple times.
 * To check if the resultin date makes sense (i.e. isn't in the future), a call
 * to {@link #isInPast()} is needed.
 */
public class TimeShift
{

	private final Date originDate;

	private final Date targetDate;

	private final Calendar calendar = Calendar.getInstance();

	/**
	 * The calendar starts at origin, so the shift is zero until the calendar returned by
	 * getCalendar is moved. A null origin throws NullPointerException.
	 */
	public TimeShift(Date origin, Date target) {
		this.originDate = origin;
		this.targetDate = target;
		this.calendar.setTime(origin);
	}

	public Date getBaseDate() {
		return (Date) originDate.clone();
	}

	public Calendar getCalendar() {
		return calendar;
	}

	/**
	 * @return true, iff the shifted target date is before the very moment
	 *         when the method is being called.
	 */
	public boolean isInPast() {
		return shiftDate(targetDate).before(new Date(System.currentTimeMillis()));
	}
	
	public final Date shiftDate(Date oldTime){
		// apply a constant distance in time
		return new Date(oldTime.getTime() + calendar.getTimeInMillis() - originDate.getTime());
	}
}
