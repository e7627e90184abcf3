/*
 * Holds a run's wall-clock timestamps in milliseconds, written by the run and its controller and
 * read through RunTimestamps. The fields are volatile so that reads on other threads see the
 * latest writes.
 */
package de.lanteno.scheduling.impl;

import de.lanteno.scheduling.RunTimestamps;

final class RunTimings implements RunTimestamps {
    /**
     * -1 marks a timestamp that has not been recorded yet.
     */
    volatile long scheduledAt = -1;
    volatile long startedAt = -1;
    volatile long pausedAt = -1;
    volatile long finishedAt = -1;
    volatile long endedAt = -1;

    public long getEndedAt() {
        return endedAt;
    }

    public long getFinishedAt() {
        return finishedAt;
    }

    public long getStartedAt() {
        return startedAt;
    }

    public long getScheduledAt() {
        return scheduledAt;
    }

    public String toString() {
        // Shows only the started, finished and ended times.
        return startedAt + "/" + finishedAt + "/" + endedAt;
    }

    @Override
    public long getPausedAt() {
        return pausedAt;
    }
}
