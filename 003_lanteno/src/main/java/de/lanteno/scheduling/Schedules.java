/*
 * Builds Schedule instances: one-shot schedules with or without a delay, repeating fixed-rate and
 * fixed-delay schedules that compute each delay from the last future's Timing, and cron-style
 * schedules delegated to CronTrigger. The repeating kinds treat a null last future as the first
 * run and return the initial delay. For later runs they compare a Timing timestamp with
 * System.currentTimeMillis, so those timestamps are read as epoch milliseconds.
 */
package de.lanteno.scheduling;

import de.lanteno.scheduling.job.cron.CronTrigger;
import de.lanteno.scheduling.job.cron.DayField;
import de.lanteno.scheduling.job.cron.HourSpec;
import de.lanteno.scheduling.job.cron.MinuteSpec;
import de.lanteno.scheduling.job.cron.Month;
import de.lanteno.scheduling.job.cron.MonthSpec;
import de.lanteno.scheduling.job.cron.Weekday;

import java.util.concurrent.TimeUnit;

/**
 * A collection of basic requirements for scheduling.
 */
public class Schedules
{
  /**
   * RunOnce with no delay.
   */
  public static Schedule runOnce()
  {
    return new Schedule()
    {
      @Override
      public long getDelayNanos(TaskFuture<?> lastFuture)
      {
        // Returns zero for every last future, null or not.
        return Schedule.NO_DELAY;
      }

      @Override
      public int getPriority()
      {
        return 1;
      }

      @Override
      public String toString()
      {
        return "RunSchedule:RUN_ONCE";
      }
    };
  }

  /**
   * RunOnce with specified delay.
   */
  public static Schedule runOnceAfter(final long delay, final TimeUnit unit)
  {
    return new Schedule()
    {
      @Override
      public long getDelayNanos(TaskFuture<?> lastFuture)
      {
        // Converts through TimeUnit, which saturates at Long.MAX_VALUE on overflow; a delay of 3
        // SECONDS gives 3,000,000,000. The same value comes back on every call.
        long ns = unit.toNanos(delay);
        return ns;
      }

      @Override
      public int getPriority()
      {
        return 1;
      }

      @Override
      public String toString()
      {
        return "RunSchedule:RUN_ONCE, delay=" + delay + " " + unit;
      }
    };
  }

  /**
   * Repeats every period, measured from the last run; the first run waits
   * initialDelay.
   */
  public static Schedule fixedRate(final long initialDelay,
      final long period, final TimeUnit unit)
  {
    // Uses Schedule.DEFAULT_PRIORITY, which is Integer.MIN_VALUE, whereas the one-shot schedules
    // report priority 1.
    return fixedRateWithPriority(initialDelay, period, unit,
        Schedule.DEFAULT_PRIORITY);
  }

  /**
   * Repeats every period, measured from the last run; the first run waits
   * initialDelay.
   */
  public static Schedule fixedRateWithPriority(final long initialDelay,
      final long period, final TimeUnit unit, int priority)
  {
    return new Schedule()
    {
      @Override
      public long getDelayNanos(TaskFuture<?> lastFuture)
      {
        if (lastFuture == null) {
          return unit.toNanos(initialDelay);
        }

        // remaining time of the period since the last run
        long lastMillis = lastFuture.getTiming().getLastRun();
        long currentMillis = System.currentTimeMillis();
        long ellapsed = currentMillis - lastMillis;
        // The elapsed time is measured in milliseconds, so the nanosecond delay only has
        // millisecond granularity.
        long ellapsedNanos = TimeUnit.MILLISECONDS.toNanos(ellapsed);
        long fixedNanos = unit.toNanos(period);
        // A period of 10 SECONDS with the last run 4000 ms ago gives 10,000,000,000 minus
        // 4,000,000,000, which is 6,000,000,000 ns; once more than a period has passed the result
        // is negative, as it is not clamped.
        long delay = fixedNanos - ellapsedNanos;
        return delay;
      }

      @Override
      public int getPriority()
      {
        return priority;
      }
    };
  }

  /**
   * Repeats every period, measured from the timing's next-run time; the
   * first run waits initialDelay.
   */
  public static Schedule fixedDelay(final long initialDelay,
      final long period, final TimeUnit unit)
  {
    return fixedDelayWithPriority(initialDelay, period, unit,
        Schedule.DEFAULT_PRIORITY);
  }

  /**
   * Repeats every period, measured from the timing's next-run time; the
   * first run waits initialDelay.
   */
  public static Schedule fixedDelayWithPriority(final long initialDelay,
      final long period, final TimeUnit unit, int priority)
  {
    return new Schedule()
    {
      @Override
      public long getDelayNanos(TaskFuture<?> lastFuture)
      {
        if (lastFuture == null) {
          return unit.toNanos(initialDelay);
        }

        // remaining time of the period since the next-run time
        long nextMillis = lastFuture.getTiming().getNextRun();
        long currentMillis = System.currentTimeMillis();
        // If the next-run time is still ahead, ellapsed is negative and the delay comes out longer
        // than one period.
        long ellapsed = currentMillis - nextMillis;
        long ellapsedNanos = TimeUnit.MILLISECONDS.toNanos(ellapsed);
        long fixedNanos = unit.toNanos(period);
        long delay = fixedNanos - ellapsedNanos;
        // A period of 5 SECONDS with the next-run time 2000 ms ago gives 5,000,000,000 minus
        // 2,000,000,000, which is 3,000,000,000 ns.
        return delay;
      }

      @Override
      public int getPriority()
      {
        return priority;
      }
    };
  }

  /**
   * Each of these passes its specs straight to the matching CronTrigger constructor, from minutes
   * alone up to minutes, hours, day and month.
   */
  public Schedule scheduleWithSecondRules(MinuteSpec minutes)
  {
    return new CronTrigger(minutes);
  }

  public Schedule scheduleWithDayRules(MinuteSpec minutes, HourSpec hours)
  {
    return new CronTrigger(minutes, hours);
  }

  public Schedule scheduleWithTimeRules(MinuteSpec minutes, HourSpec hours,
      DayField dayOfMonth)
  {
    return new CronTrigger(minutes, hours, dayOfMonth);
  }

  public Schedule scheduleWithAllRules(MinuteSpec minutes, HourSpec hours,
      DayField dayOfMonth, MonthSpec month)
  {
    return new CronTrigger(minutes, hours, dayOfMonth, month);
  }

  /**
   * The of helpers forward their arguments to CronTrigger's static builders, which produce the
   * spec types taken by the schedule methods above.
   */
  public static MinuteSpec ofSeconds(int... minutes)
  {
    return CronTrigger.minutes(minutes);
  }

  public static HourSpec ofMinutes(int... hours)
  {
    return CronTrigger.hours(hours);
  }

  public static DayField ofHours(int... hours)
  {
    return CronTrigger.daysOfMonth(hours);
  }

  public static DayField ofDays(Weekday... days)
  {
    return CronTrigger.daysOfWeek(days);
  }

  /**
   * Takes the weekdays as an array because only the last parameter can be varargs.
   */
  public static DayField ofDaysAt(Weekday[] days, int... hours)
  {
    return CronTrigger.daysOfWeekAndMonth(days, hours);
  }

  public static MonthSpec ofMonths(Month... months)
  {
    return CronTrigger.months(months);
  }

  private Schedules()
  {
  }
}
