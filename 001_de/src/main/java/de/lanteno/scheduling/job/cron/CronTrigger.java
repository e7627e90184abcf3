package de.lanteno.scheduling.job.cron;

import com.google.common.base.Preconditions;

import de.lanteno.scheduling.RunListener;
import de.lanteno.scheduling.Task;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Implements a cron trigger.
 */
public class CronTrigger implements RunListener  {

    /**
     * Milliseconds for a single minute
     */
    private static final long MILLIS_PER_MINUTE = 60 * 1000;

    /**
     * Chained minute → hour → day → month → year. Resolving the minute field cascades through the
     * coarser fields.
     */
    private final MinuteField minuteField;
    private final HourField hourField;
    private final DayField dayField;
    private final MonthField monthField;

    /**
     * Constructs a new trigger with values for minutes, hours, days and month.
     */
    public CronTrigger(MinuteField minuteField, HourField hourField, DayField dayField, MonthField monthField) {
        // Every field is required. A null field throws NullPointerException.
        Preconditions.checkNotNull(minuteField, "no minutes");
        Preconditions.checkNotNull(hourField, "no minutes");
        Preconditions.checkNotNull(dayField, "no minutes");
        Preconditions.checkNotNull(monthField, "no minutes");
        this.minuteField = minuteField;
        this.hourField = hourField;
        this.dayField = dayField;
        this.monthField = monthField;
        // now chain the fields
        this.minuteField.setNext(this.hourField);
        this.hourField.setNext(this.dayField);
        this.dayField.setNext(this.monthField);
        // The chain ends in YearStep, so wrapping past the last allowed month moves into the next
        // year.
        this.monthField.setNext(new YearStep());
    }

    /**
     * Constructs a new trigger with values for only minutes, hours and days.
     * All months are supported.
     */
    public CronTrigger(MinuteField minuteField, HourField hourField, DayField dayField) {
        this(minuteField, hourField, dayField, new MonthField());
    }


    /**
     * Constructs a new trigger with values for only minutes and hours. All days
     * and months are supported.
     */
    public CronTrigger(MinuteField minuteField, HourField hourField) {
        this(minuteField, hourField, new DayField());
    }

    public CronTrigger(MinuteField minuteField) {
        this(minuteField, new HourField());
    }

    @Override
    public long nextDelay(Task<?> task) {
        // The task is not consulted. The delay depends only on the wall clock.
        return nanosUntilNext(System.currentTimeMillis());
    }

    /**
     * Uses the default time zone of Calendar.getInstance(). Seconds and milliseconds are kept from
     * currentMillis. Example: at 10:05:30 with minutes(5, 10) the search starts at 10:06:30 and
     * resolves to 10:10:30, so the result is 270,000 ms = 270,000,000,000 ns.
     */
    public long nanosUntilNext(long currentMillis) {
        Calendar cal = Calendar.getInstance();
        // only future
        cal.setTimeInMillis(currentMillis + MILLIS_PER_MINUTE);

        minuteField.resolve(cal);
        // calculate distance until next run.

        return TimeUnit.MILLISECONDS.toNanos(cal.getTimeInMillis() - currentMillis);
    }

    @Override
    public int getRunCount() {
        // Every cron trigger reports the lowest int value.
        return Integer.MIN_VALUE;
    }

    /**
     * Allows to specify minutes when the job is scheduled. This only shifts
     * delays for the next scheduling. This type of fields make it easy to
     * express factors inside one hour.
     * 
     * <pre>
     * CronTrigger trigger = new CronTrigger(minutes(5, 10, 20, 30, 40, 50), hours());
     * </pre>
     * 
     * @param minutes
     *            Minutes in the range 0 - 59, all minutes if empty.
     */
    public static MinuteField minutes(int... minutes) {
        // Null or empty means every minute. Values outside 0 - 59 throw IllegalArgumentException.
        return (minutes == null || minutes.length == 0) ?
                new MinuteField() : new MinuteField(minutes);
    }

    /**
     * Allows to specify hours when the job is scheduled.
     * 
     * <pre>
     * CronTrigger trigger = new CronTrigger(minutes(0), hours(2, 4, 6));
     * </pre>
     * 
     * @param hours
     *            Hours in the range 0 - 23.
     */
    public static HourField hours(int... hours) {
        // Null or empty means every hour.
        return (hours == null || hours.length == 0) ?
                new HourField() : new HourField(hours);
    }

    /**
     * Allows to specify a list of days to execute a task.
     * 
     * <pre>
     * CronTrigger trigger = new CronTrigger(minutes(0), hours(0), daysOfMonth(1,15));
     * </pre>
     * 
     * @param monthDays
     *            A list of days per month separately.
     */
    public static DayField daysOfMonth(int... monthDays) {
        // Null or empty means every day of the month.
        return (monthDays == null || monthDays.length == 0) ?
                new DayField() : new DayField(monthDays);
    }

    /**
     * Allows to specify a list of days when the job is scheduled. This call
     * specifies days of a week all months are allowed.
     * 
     * <pre>
     * CronTrigger trigger = new CronTrigger(minutes(0), hours(0), daysOfWeek(MONDAY, WEDNESDAY, FRIDAY));
     * </pre>
     * 
     * @param allowed
     *            A non-empty list of days per week.
     */
    public static DayField daysOfWeek(WeekDay... allowed) {
        // An empty list throws IllegalArgumentException and null throws NullPointerException.
        // There is no all-days fallback here.
        return new DayField(allowed);
    }

    /**
     * Allow to specify a list of days per week and days per month.
     * <p>
     * Important: a valid configuration for weekly and monthly schedules is
     * required. Something like 'trigger weekly on days of month x, y' is not
     * possible.
     * 
     * <pre>
     * CronTrigger trigger = new CronTrigger(minutes(5), hours(10), daysOfWeekAndMonth(new WeekDay[] { FRIDAY }, 1,11,21,31));
     * </pre>
     * 
     * @param daysOfWeek
     *            Allowed days per week.
     * @param daysOfMonth
     *            Allowed days per month.
     */
    public static DayField daysOfWeekAndMonth(WeekDay[] daysOfWeek, int... daysOfMonth) {
        // Both lists must be non-empty. A day matches if it satisfies either list.
        return new DayField(daysOfWeek, daysOfMonth);
    }

    /**
     * Allows to specify a list of months.
     * 
     * <pre>
     * CronTrigger trigger = new CronTrigger(minutes(0), hours(0), daysOfWeek(MONDAY, WEDNESDAY), months(Month2.JANUARY, Month2.FEBRUARY, Month2.DECEMBER));
     * </pre>
     * 
     * @param months
     *            A list of months.
     */
    public static MonthField months(Month2... months) {
        // Null or empty means every month.
        return (months == null || months.length == 0) ?
                new MonthField() : new MonthField(months);
    }
}
