package de.lanteno.media.components.metadata;

import java.util.Calendar;
import java.util.Date;

/**
 * The shift equals the calendar's time minus baseDate. At construction both are equal, so the
 * shift is zero until the calendar is moved.
 */
public class DateMapping {
   private final Date baseDate;

   private final Date targetDate;

   /**
    * Uses the default time zone and locale.
    */
   private final Calendar calendar = Calendar.getInstance();

   public DateMapping(final Date baseDate, final Date targetDate) {
      this.baseDate = baseDate;
      this.targetDate = targetDate;
      calendar.setTime(baseDate);
   }

   public Date getBaseDate() {
      // Returns a clone so callers cannot change baseDate.
      return (Date) baseDate.clone();
   }

   /**
    * Returns the live calendar, so moving it changes the shift for every later call.
    */
   public Calendar getCalendar() {
      return calendar;
   }

   public boolean isInPast() {
      // True only when the shifted target is strictly before the current time.
      return shiftDate(targetDate).before(new Date(System.currentTimeMillis()));
   }

   Date shiftDate(final Date date) {
      // With baseDate at 10:00 and the calendar moved to 12:00, every date is moved 2 hours
      // later.
      return new Date(date.getTime() + calendar.getTimeInMillis() - baseDate.getTime());
   }
}
