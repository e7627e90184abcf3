package de.lanteno.scheduling;

import java.util.concurrent.TimeUnit;

/**
 *
 *         describes the a time-based execution of a job entry
 */
class FixedRateRunSchedule implements RunListener {

	final long period;
	final TimeUnit unit;
	final long initialDelay;
	final int runCount;

	FixedRateRunSchedule(long delay, TimeUnit unit, long initialDelay, int runCount) {
		this.period = delay;
		this.unit = unit;
		this.initialDelay = initialDelay;
		this.runCount = runCount;
	}

	/**
	 * For fixed rate the calculated delay must not be influenced by the
	 * duration of the previous task. Therefore period is the interval for each
	 * start time - without initial delay.
	 * 
	 * @param task
	 *            contains task execution timestamps of the last execution
	 */
	@Override
	public long nextDelay(Task<?> task) {
		// With no previous task, the first wait is one full period.
		if (task == null)
			return unit.toNanos(period);
		// The start time is treated as epoch milliseconds, to match System.currentTimeMillis.
		long lastStart = task.getExecutionInfo().getStartedAt();
		long now = System.currentTimeMillis();
		long nowInNanos = TimeUnit.MILLISECONDS.toNanos(now - lastStart);
		// Example: initialDelay 5 s and a start 2 s ago give 3,000,000,000 ns. The result is
		// negative once more than initialDelay has passed since the start.
		return unit.toNanos(this.initialDelay) - nowInNanos;
	}

	@Override
	public int getRunCount() {
		return runCount;
	}

}
