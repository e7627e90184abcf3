package de.lanteno.scheduling;

import java.util.concurrent.TimeUnit;

/**
 *
 *         describes the a time-based execution of a job entry
 */
class FixedDelayRunSchedule implements RunListener {

	final long delay;
	final TimeUnit unit;
	final long initialDelay;
	final int runCount;

	FixedDelayRunSchedule(long delay, TimeUnit unit, long initialDelay, int runCount) {
		this.delay = delay;
		this.unit = unit;
		this.initialDelay = initialDelay;
		this.runCount = runCount;
	}

	/**
	 * For fixed delay the delay is calculated before the next task running.
	 * Therefore the delay is subtracted from the current duration of the running
	 * task.
	 * 
	 * @param task
	 *            contains task execution timestamps of the last execution
	 */
	@Override
	public long nextDelay(Task<?> task) {
		// With no previous task, the first wait is the configured delay.
		if (task == null)
			return unit.toNanos(this.delay);
		// The end time is treated as epoch milliseconds, to match System.currentTimeMillis.
		long lastExecution = task.getExecutionInfo().getEndedAt();
		long now = System.currentTimeMillis();
		// Example: initialDelay 5 s and an end 1 s ago give 4,000,000,000 ns. The result can go
		// negative.
		long d = TimeUnit.MILLISECONDS.toNanos(now - lastExecution);
		// subtract current task runtime from the fixed rate
		return unit.toNanos(this.initialDelay) - d;
	}

	@Override
	public int getRunCount() {
		return runCount;
	}

}
