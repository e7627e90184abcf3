package de.lanteno.scheduling.impl;

import de.lanteno.scheduling.JobListener;
import de.lanteno.scheduling.JobState;
import de.lanteno.scheduling.RunState;
import de.lanteno.scheduling.SchedulerListener;
import de.lanteno.scheduling.Task;

/**
 * Forwards one job's events to one SchedulerListener. Job state changes carry the bound task; run
 * state changes carry the run passed in.
 */
class ListenerAdapter implements JobListener {
	final SchedulerListener listener;
	final PeriodicTask task;
	final SchedulerImpl scheduler;

	ListenerAdapter(final SchedulerImpl scheduler, final SchedulerListener listener, final PeriodicTask task) {
		this.scheduler = scheduler;
		this.listener = listener;
		this.task = task;
	}

	@Override
	public void onJobStateChanged(final JobState oldState, final JobState newState) {
		listener.jobStateChanged(task, oldState, newState);
	}

	@Override
	public void onStateChanged(final Task executionReturn, final RunState oldState, final RunState newState) {
		listener.runStateChanged(executionReturn, oldState, newState);
	}
}
