package de.lanteno.scheduling;

/**
 * States of one run of a job.
 */
public enum RunState {
	NEW,
	WAITING,
	RUNNING,
	PAUSED,
	CANCEL_REQUESTED,
	CANCELLED,
	FAILED,
	FINISHED,
	REMOVED
}
