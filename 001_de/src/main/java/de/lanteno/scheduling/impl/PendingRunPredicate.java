/*
 * Guava predicate that selects a run exactly when isFinished() returns true for it.
 */
package de.lanteno.scheduling.impl;

import com.google.common.base.Predicate;

import de.lanteno.scheduling.Task;

class PendingRunPredicate implements Predicate<Task<?>> {
	final SchedulerImpl scheduler;

	PendingRunPredicate(final SchedulerImpl scheduler) {
		this.scheduler = scheduler;
	}

	@Override
	public boolean apply(final Task<?> input) {
		return input.isFinished();
	}
}
