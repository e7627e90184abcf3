package de.lanteno.scheduling;

/**
 * Told of the scheduler's state changes and of the job and run state changes of every job it
 * schedules.
 */
public interface SchedulerListener {

	void stateAboutToChange(SchedulerState oldState, SchedulerState newState);

	void stateChanged(SchedulerState oldState, SchedulerState newState);

	void jobStateChanged(Job<?> job, JobState oldState, JobState newState);

	void runStateChanged(Task<?> task, RunState oldState, RunState newState);
}
