package de.lanteno.scheduling;

import de.lanteno.scheduling.job.cron.CronTrigger;
import de.lanteno.scheduling.job.cron.DayField;
import de.lanteno.scheduling.job.cron.HourField;
import de.lanteno.scheduling.job.cron.MinuteField;
import de.lanteno.scheduling.job.cron.Month2;
import de.lanteno.scheduling.job.cron.MonthField;
import de.lanteno.scheduling.job.cron.WeekDay;

import java.util.concurrent.TimeUnit;

/**
 * Collection of pre-built schedules.
 */
public class RunSchedules {

	/**
	 * Returns the default schedule.
	 * The tasks with this setting will be executed once.
	 */
	public static RunListener defaultSchedule() {
		// Zero delay with a run count of 1: the task runs once, immediately.
		return new RunOnceSchedule();
	}

	/**
	 * Returns the delayed schedule.
	 * The tasks with this setting will be executed once.
	 * 
	 * @param delay execution delay
	 * @param unit time unit for delay
	 */
	public static RunListener fixedDelay(long delay, TimeUnit unit) {
		// DelayedRunSchedule takes the unit first and the delay second, the reverse of this
		// method.
		return new DelayedRunSchedule(unit, delay);
	}

	/**
	 * Returns the fixed rate schedule.
	 * The tasks with this setting will be executed until canceled.
	 * 
	 * @param delay execution delay
	 * @param initialDelay initial delay
	 * @param unit time unit for delay and initial delay
	 */
	public static RunListener fixedRate(long delay, long initialDelay, TimeUnit unit) {
		// Integer.MIN_VALUE as the run count marks a series that runs until cancelled.
		return fixedRateWithCount(delay, initialDelay, unit, Integer.MIN_VALUE);
	}

	/**
	 * Returns the fixed rate schedule with a given number of repetitions.
	 * 
	 * @param delay execution delay
	 * @param initialDelay initial delay
	 * @param unit time unit for delay and initial delay
	 * @param runCount number of repetitions
	 */
	public static RunListener fixedRateWithCount(long delay, long initialDelay, TimeUnit unit, int runCount) {
		// The delay argument is stored as the schedule's period field.
		return new FixedRateRunSchedule(delay, unit, initialDelay, runCount);
	}

	/**
	 * Returns the fixed delay recurring schedule.
	 * 
	 * @param delay execution delay
	 * @param initialDelay initial delay for the series of tasks
	 * @param unit time unit for delay and initial delay
	 */
	public static RunListener fixedDelayRecurring(long delay, long initialDelay, TimeUnit unit) {
		// Same Integer.MIN_VALUE marker as fixedRate, for a series with no fixed end.
		return fixedDelayWithCount(delay, initialDelay, unit, Integer.MIN_VALUE);
	}

	/**
	 * Returns the fixed delay schedule with a given number of repetitions.
	 * 
	 * @param delay execution delay
	 * @param initialDelay initial delay
	 * @param unit time unit for delay and initial delay
	 * @param runCount number of repetitions
	 */
	public static RunListener fixedDelayWithCount(long delay, long initialDelay, TimeUnit unit, int runCount) {
		return new FixedDelayRunSchedule(delay, unit, initialDelay, runCount);
	}


	/**
	 * Returns a run schedule based on a cron pattern.
	 * 
	 * @see de.lanteno.scheduling.job.cron.CronTrigger
	 */
	public static RunListener cron(MinuteField minute, HourField hour, DayField day, MonthField month) {
		return new CronTrigger(minute, hour, day, month);
	}

	/**
	 * Returns a run schedule based on a cron pattern.
	 * 
	 * @see de.lanteno.scheduling.job.cron.CronTrigger
	 */
	public static RunListener cron(MinuteField minute, HourField hour, DayField day) {
		return new CronTrigger(minute, hour, day);
	}

	/**
	 * Returns a run schedule based on a cron pattern.
	 * 
	 * @see de.lanteno.scheduling.job.cron.CronTrigger
	 */
	public static RunListener cron(MinuteField minute, HourField hour) {
		return new CronTrigger(minute, hour);
	}

	/**
	 * Returns a run schedule based on a cron pattern.
	 * 
	 * @see de.lanteno.scheduling.job.cron.CronTrigger
	 */
	public static RunListener cron(MinuteField minute) {
		return new CronTrigger(minute);
	}
	
	/**
	 * The field factories below only delegate to CronTrigger.
	 */
	public static MinuteField minutes(int... minutes) {
		return CronTrigger.minutes(minutes);
	}

	public static HourField hours(int ... hours) {
		return CronTrigger.hours(hours);
	}
	
	/**
	 * Builds a DayField from days of the month.
	 */
	public static DayField toBitmask(int ... daysOfMonth) {
		return CronTrigger.daysOfMonth(daysOfMonth);
	}

	public static DayField daysOfWeek(WeekDay ... daysOfWeek) {
		return CronTrigger.daysOfWeek(daysOfWeek);
	}

	public static DayField daysOfWeekAndMonth(WeekDay daysOfWeek[], int ... daysOfMonth) {
		return CronTrigger.daysOfWeekAndMonth(daysOfWeek, daysOfMonth);
	}
	
	public static MonthField months(Month2 ... months) {
		return CronTrigger.months(months);
	}
	
	private RunSchedules() {}

}
