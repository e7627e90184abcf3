/*
 * Adapts a SchedulerListener to the StateListener callbacks of one periodic task. Job state
 * changes are forwarded with that task attached, and run state changes are forwarded with the run
 * passed in. SchedulerImpl attaches one adapter per listener only when a task is enqueued, so
 * listeners added later don't reach existing tasks.
 */
package de.lanteno.scheduling.impl;

import de.lanteno.scheduling.StateListener;
import de.lanteno.scheduling.TaskState;
import de.lanteno.scheduling.ExecutionState;
import de.lanteno.scheduling.SchedulerListener;
import de.lanteno.scheduling.Task;

class ListenerAdapter implements StateListener {
	final SchedulerListener listener;
	final PeriodicTask task;
	final SchedulerImpl scheduler;

	ListenerAdapter(final SchedulerImpl scheduler, final SchedulerListener listener, final PeriodicTask task) {
		this.scheduler = scheduler;
		this.listener = listener;
		this.task = task;
	}

	@Override
	public void onJobStateChanged(final TaskState oldState, final TaskState newState) {
		listener.jobStateChanged(task, oldState, newState);
	}

	@Override
	public void onStateChanged(final Task executionReturn, final ExecutionState oldState, final ExecutionState newState) {
		listener.runStateChanged(executionReturn, oldState, newState);
	}
}
