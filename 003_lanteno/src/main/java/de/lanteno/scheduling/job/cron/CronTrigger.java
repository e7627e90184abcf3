/*
 * Computes the delay until the next time that matches allowed sets of minutes, hours, days and
 * months, in the manner of a cron table. The constructor links the field specs into a chain from
 * minute to hour to day to month to year. Each link sets its own calendar field to the next
 * allowed value and then aligns the next coarser field; when its values run out, it rolls that
 * coarser field forward instead. computeDelayNanos starts one minute after now and aligns from the
 * minute upward, keeping the seconds and milliseconds of now. Shorter constructors and the static
 * factories fill unspecified fields with specs that allow every value.
 */
package de.lanteno.scheduling.job.cron;

import com.google.common.base.Preconditions;

import de.lanteno.scheduling.Schedule;
import de.lanteno.scheduling.TaskFuture;

import java.util.Calendar;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * The {@code CronTrigger} is a periodic task trigger which mimics a unix cron tab.
 * <p/>
 * The following is a example which fires every five minutes:
 * <pre>
 *     CronTrigger trigger = new CronTrigger(minutes(0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55));
 *
 * </pre>
 * The following is a example which fires at the start of every hour from 8 to 15:
 * <pre>
 *     CronTrigger trigger = new CronTrigger(minutes(0), hours(8, 9, 10, 11, 12, 13, 14, 15));
 *
 * </pre>
 */
public class CronTrigger implements Schedule {
    /**
     * Added to now so the minute now falls in is never chosen.
     */
    private static final long MILLIS_PER_MINUTE = 60 * 1000;

    private final MinuteSpec minuteSpec;
    private final HourSpec hourSpec;
    private final DayField dayOfMonthSpec;
    private final MonthSpec monthSpec;

    /**
     * Top of the chain: any year is allowed, so alignment does nothing and rolling forward adds
     * one year.
     */
    private static class YearAdjuster implements FieldAdjuster {

        @Override
        public void alignField(final Calendar calendar) { }

        @Override
        public void rollForward(final Calendar calendar) {
            calendar.add(Calendar.YEAR, 1);
        }
    }

    interface FieldAdjuster {
        void alignField(final Calendar calendar);

        void rollForward(final Calendar calendar);
    }

    /**
     * values holds the allowed numbers in ascending order; next is the coarser adjuster and is
     * called without a null check, so setNext must run before any alignment.
     */
    static class FieldSpec implements FieldAdjuster {
        NavigableSet<Integer> values;
        int calendarField;
        FieldAdjuster next = null;

        /**
         * Rejects an empty spec or any value outside the bounds with IllegalArgumentException;
         * duplicates collapse into one set entry.
         */
        protected FieldSpec(int calendarField, int lowerBound, int upperBound, int ... includes) {
            this.values = new TreeSet<Integer>();
            Preconditions.checkArgument(includes.length > 0, "spec is empty");
            this.calendarField = calendarField;
            for (int i = 0; i < includes.length; i++) {
                int value = includes[i];
                Preconditions.checkArgument(value >= lowerBound, "argument to small, "+value+"<"+lowerBound);
                Preconditions.checkArgument(value <= upperBound, "argument to big, "+value+">"+upperBound);
                values.add(value);
            }
        }

        void setNext(FieldAdjuster adjuster) {
            next = adjuster;
        }

        /**
         * Example: upTo(23) returns 0 through 23, 24 values.
         */
        static int[] upTo(int upperBound) {
            int[] result = new int[upperBound+1];
            for (int i = 0; i <= upperBound; i++) {
                result[i] = i;
            }
            return result;
        }

        /**
         * Example: range(1, 31) returns 1 through 31; fromValue must not exceed toValue.
         */
        static int[] range(int fromValue, int toValue) {
            int[] result = new int[toValue-fromValue+1];
            for (int i = fromValue; i <= toValue; i++) {
                result[i-fromValue] = i;
            }
            return result;
        }

        /**
         * Sets the given field in the calendar to the next valid value.
         * If no valid value up to {@code max(calendarField)} is left, the field is set to its smallest value and the
         * {@link FieldAdjuster} defined with {@link #setNext(FieldAdjuster)} is rolled forward.
         * In either case the next {@link FieldAdjuster} is aligned afterwards.
         *
         * @param calendar A calendar to adjust
         */
        @Override
        public void alignField(Calendar calendar) {
            // getActualMaximum rejects values the current period lacks, such as day 31 in a 30-day
            // month. Example: minutes {0, 30} at 10:17 give 30, so 10:30.
            Integer firstCandidate = values.ceiling(calendar.get(calendarField));
            if (firstCandidate != null && firstCandidate <= calendar.getActualMaximum(calendarField)) {
                calendar.set(calendarField, firstCandidate);
                // Snapshot used to detect whether aligning a coarser field moved the time.
                long before = calendar.getTimeInMillis();
                next.alignField(calendar);
                if (calendar.getTimeInMillis() != before) {
                    // A coarser field moved ahead, so this field starts again at its smallest value.
                    calendar.set(calendarField, values.first());
                }
            } else {
                // Example: minutes {0, 30} at 10:45 find no candidate, so minute 0 is set, the
                // hour rolls forward to 11:00, and the hour is then aligned.
                int minValue = values.first();
                calendar.set(calendarField, minValue);
                next.rollForward(calendar);
                next.alignField(calendar);
            }
        }

        @Override
        public String toString() {
            return getClass().getSimpleName()+values;
        }

        /**
         * Calendar.add carries into coarser fields, so hour 23 plus one gives hour 0 of the next
         * day.
         */
        @Override
        public void rollForward(Calendar calendar) {
            calendar.add(calendarField, 1);
        }
    }

    /**
     * Links the chain; setNext overwrites the link, so a spec passed to several triggers keeps
     * only the last one's chain.
     */
    public CronTrigger(MinuteSpec minuteSpec, HourSpec hourSpec, DayField dayOfMonthAndWeek, MonthSpec monthSpec) {
        Preconditions.checkNotNull(minuteSpec, "no minutes");
        Preconditions.checkNotNull(hourSpec, "no minutes");
        Preconditions.checkNotNull(dayOfMonthAndWeek, "no minutes");
        Preconditions.checkNotNull(monthSpec, "no minutes");

        this.minuteSpec = minuteSpec;
        this.hourSpec = hourSpec;
        this.dayOfMonthSpec = dayOfMonthAndWeek;
        this.monthSpec = monthSpec;
        this.minuteSpec.setNext(hourSpec);
        this.hourSpec.setNext(dayOfMonthSpec);
        this.dayOfMonthSpec.setMonthAdjuster(monthSpec);
        this.monthSpec.setNext(new YearAdjuster());
    }

    public CronTrigger(MinuteSpec minuteSpec, HourSpec hourSpec, DayField dayOfMonthAndWeek) {
        this(minuteSpec, hourSpec, dayOfMonthAndWeek, new MonthSpec());
    }

    public CronTrigger(MinuteSpec minuteSpec, HourSpec hourSpec) {
        this(minuteSpec, hourSpec, new DayField());
    }

    public CronTrigger(MinuteSpec minuteSpec) {
        this(minuteSpec, new HourSpec());
    }

    /**
     * Ignores the future and measures from the current wall-clock time.
     */
    @Override
    public long getDelayNanos(TaskFuture<?> taskFuture) {
        return computeDelayNanos(System.currentTimeMillis());
    }

    public long computeDelayNanos(long now) {
        // Uses the default time zone and locale.
        Calendar alignedCal = Calendar.getInstance();
        // Example: now 10:17:20.500 with minutes {0, 30} starts at 10:18:20.500 and aligns to
        // 10:30:20.500, a delay of 720,000 ms, returned as 720,000,000,000 ns.
        alignedCal.setTimeInMillis(now + MILLIS_PER_MINUTE);
        minuteSpec.alignField(alignedCal);
        return TimeUnit.MILLISECONDS.toNanos(alignedCal.getTimeInMillis()-now);
    }

    @Override
    public int getPriority() {
        return Integer.MIN_VALUE;
    }

    /**
     * Null or no arguments mean every minute 0 to 59.
     */
    public static MinuteSpec minutes(int... minutes) {
        return minutes == null || minutes.length == 0 ? new MinuteSpec() : new MinuteSpec(minutes);
    }

    public static HourSpec hours(int... hours) {
        return hours == null || hours.length == 0 ? new HourSpec() : new HourSpec(hours);
    }

    public static DayField daysOfMonth(int... days) {
        return days == null || days.length == 0 ? new DayField() : new DayField(days);
    }

    /**
     * No empty check here; an empty array fails in the weekday spec with "spec is empty".
     */
    public static DayField daysOfWeek(Weekday ... days) {
        return new DayField(days);
    }

    public static DayField daysOfWeekAndMonth(Weekday[] weekdays, int... days) {
        return new DayField(weekdays, days);
    }

    public static MonthSpec months(Month... months) {
        return months == null || months.length == 0 ? new MonthSpec() : new MonthSpec(months);
    }
}
