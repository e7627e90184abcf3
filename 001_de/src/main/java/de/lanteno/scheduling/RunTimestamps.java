package de.lanteno.scheduling;

/**
 * Times of one run in milliseconds since the epoch, -1 while not reached.
 */
public interface RunTimestamps {

	long getScheduledAt();

	long getStartedAt();

	long getPausedAt();

	long getFinishedAt();

	long getEndedAt();
}
