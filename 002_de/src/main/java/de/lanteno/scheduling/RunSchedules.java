package de.lanteno.scheduling;

import de.lanteno.scheduling.impl.cron.CronSchedule;
import de.lanteno.scheduling.impl.cron.DayWindow;
import de.lanteno.scheduling.impl.cron.MinuteWindow;
import de.lanteno.scheduling.impl.cron.Month;
import de.lanteno.scheduling.impl.cron.SecondWindow;
import de.lanteno.scheduling.impl.cron.Weekday;
import de.lanteno.scheduling.impl.cron.YearWindow;

import java.util.concurrent.TimeUnit;

/**
 * Static factories for run schedules and for the cron windows passed to CronSchedule.
 */
public class RunSchedules {

    /**
     * Runs with no delay; getPriority returns 1.
     */
    public static RunSchedule runOnce() {
        return new RunOnceSchedule();
    }

    /**
     * The constructor takes unit before delay, the reverse of this signature.
     */
    public static RunSchedule runOnceAfter(long delay, TimeUnit timeUnit) {
        return new DelayedRunOnceSchedule(timeUnit, delay);
    }

    /**
     * Integer.MIN_VALUE is the same value as RunSchedule.DEFAULT_PRIORITY.
     */
    public static RunSchedule fixedRate(long initialDelay, long period, TimeUnit unit) {
        return fixedRateWithPriority(initialDelay, period, unit, Integer.MIN_VALUE);
    }

    /**
     * The constructor order is initialDelay, unit, period, priority, unlike this signature.
     */
    public static RunSchedule fixedRateWithPriority(long initialDelay, long period, TimeUnit unit, int priority) {
        return new FixedRateSchedule(initialDelay, unit, period, priority);
    }

    /**
     * Integer.MIN_VALUE is the same value as RunSchedule.DEFAULT_PRIORITY.
     */
    public static RunSchedule fixedDelay(long initialDelay, long period, TimeUnit unit) {
        return fixedDelayWithPriority(initialDelay, period, unit, Integer.MIN_VALUE);
    }

    /**
     * The constructor order is initialDelay, unit, period, priority, unlike this signature.
     */
    public static RunSchedule fixedDelayWithPriority(long initialDelay, long period, TimeUnit unit, int priority) {
        return new FixedDelaySchedule(initialDelay, unit, period, priority);
    }

    /**
     * These window builders all delegate to CronSchedule.
     */
    public static SecondWindow seconds(int... seconds) {
        return CronSchedule.seconds(seconds);
    }

    public static MinuteWindow minutes(int... minutes) {
        return CronSchedule.minutes(minutes);
    }

    public static DayWindow hours(int... hours) {
        return CronSchedule.hours(hours);
    }

    /**
     Computes days of month given enumeration of occurring week days.
     @param weekdays enumeration of occurring week days
     @return a calendarWindow for days
     */
    public static DayWindow daysOfWeek(Weekday... weekdays) {
        return CronSchedule.daysOfWeek(weekdays);
    }

    /**
     Computes days of month given enumeration of occurring week days and their numbers.
     @param weekdays enumeration of occurring week days using indices from {@link Weekday} starting from 1 for indices
     @param monthIndices enumeration of indices of those occurrences, where 1 means first, 2 - second, etc., -1 - last, -2 - second to last occurrence
     */
    public static DayWindow daysOfWeekFrom(Weekday[] weekdays, int... monthIndices) {
        return CronSchedule.daysOfWeekFrom(weekdays, monthIndices);
    }

    /**
     Creates a year schedule, accepting months as {@link Month} enumeration values.
     @param months enumeration of occurring months using indices obtained from using {@link Month} enumeration values
     @return a calendarWindow for year
     */
    public static YearWindow months(Month... months) {
        return CronSchedule.months(months);
    }

    /**
     * Each variant below adds one more window, from seconds up to months.
     */
    public static RunSchedule createCronScheduleSecondsOnly(SecondWindow seconds) {
        return new CronSchedule(seconds);
    }

    public static RunSchedule createCronScheduleTimeOnly(SecondWindow seconds, MinuteWindow minutes) {
        return new CronSchedule(seconds, minutes);
    }

    public static RunSchedule createCronSchedule(SecondWindow seconds, MinuteWindow minutes, DayWindow hours) {
        return new CronSchedule(seconds, minutes, hours);
    }

    public static RunSchedule createCronScheduleFull(SecondWindow seconds, MinuteWindow minutes, DayWindow hours, YearWindow months) {
        return new CronSchedule(seconds, minutes, hours, months);
    }

    private RunSchedules() {
    }

}
