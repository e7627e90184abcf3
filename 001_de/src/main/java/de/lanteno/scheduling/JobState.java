package de.lanteno.scheduling;

/**
 * States of a job: NEW until the scheduler prepares it, then SCHEDULED (or PAUSED) until its last
 * run FINISHED, or UNSCHEDULED when cancelled.
 */
public enum JobState {
	NEW,
	SCHEDULED,
	PAUSED,
	UNSCHEDULED,
	FINISHED,
	REMOVED
}
