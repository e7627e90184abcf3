/*
 * Guava function that turns each queued Runnable into a Task by a plain cast, so every input must
 * already be a Task.
 */
package de.lanteno.scheduling.impl;

import com.google.common.base.Function;

import de.lanteno.scheduling.Task;

class AsRunFunction implements Function<Runnable, Task<?>> {
	final SchedulerImpl scheduler;

	AsRunFunction(final SchedulerImpl scheduler) {
		this.scheduler = scheduler;
	}

	@Override
	public Task<?> apply(final Runnable input) {
		return (Task<?>) input;
	}
}
