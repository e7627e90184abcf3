/*
 * One-shot schedule: it always reports a run count of one, and nextDelay ignores the task and
 * returns the configured delay in nanoseconds.
 */
package de.lanteno.scheduling;

import java.util.concurrent.TimeUnit;

/**
 * Describes a delayed execution.
 * 
 *
 */
class DelayedRunSchedule implements RunListener {

	final TimeUnit unit;
	final long delay;

	DelayedRunSchedule(TimeUnit unit, long delay) {
		this.unit = unit;
		this.delay = delay;
	}

	@Override
	public long nextDelay(Task<?> task) {
		// For example, a delay of 2 with SECONDS gives 2,000,000,000.
		return unit.toNanos(delay);
	}

	@Override
	public int getRunCount() {
		return 1;
	}

	@Override
	public String toString() {
		return "RunSchedule:RUN_ONCE, delay=" + delay + " " + unit;
	}

}
