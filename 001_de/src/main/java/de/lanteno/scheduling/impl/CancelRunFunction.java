/*
 * Guava function that calls isCancelledTask() on each run it is given, discards that result and
 * always returns null.
 */
package de.lanteno.scheduling.impl;

import com.google.common.base.Function;

import de.lanteno.scheduling.Task;

class CancelRunFunction implements Function<Task<?>, Void> {
	final SchedulerImpl scheduler;

	CancelRunFunction(final SchedulerImpl scheduler) {
		this.scheduler = scheduler;
	}

	@Override
	public Void apply(final Task<?> from) {
		from.isCancelledTask();
		return null;
	}
}
