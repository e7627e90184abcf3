/*
 * Scheduler listener that acts only on job state changes: it calls shutdown on the held scheduler
 * as soon as any job moves to FINISHED. The other callbacks are empty.
 */
package de.lanteno.scheduling;

import de.lanteno.scheduling.impl.SchedulerImpl;

class JobStatusListener implements SchedulerListener {
	
	final SchedulerImpl scheduler;

	JobStatusListener(SchedulerImpl scheduler) {
		this.scheduler = scheduler;
	}
	
	@Override
	public void stateChanged(SchedulerState oldState, SchedulerState newState) {
		
	}
	
	@Override
	public void stateAboutToChange(SchedulerState oldState, SchedulerState newState) {

	}

	@Override
	public void runStateChanged(Task<?> task, ExecutionState oldState, ExecutionState newState) {
		
	}

	@Override
	public void jobStateChanged(Job<?> job, TaskState oldState, TaskState newState) {
		if (TaskState.SCHEDULED == newState)
			scheduler.isShutdown();
		// SchedulerFactory.createImmediate registers this listener, so a scheduler built there is
		// shut down when its first job finishes.
		if (TaskState.FINISHED == newState)
			scheduler.shutdown();
	}

}
