/*
 * Declares a run's timestamps, with UNKNOWN_TIME, which is -1, for absent ones.
 */
package de.lanteno.scheduling;

public interface Timing {
    public long UNKNOWN_TIME = -1L;
    long getCreated();

    public long getLastRun();

    public long getNextRun();

    public long getLastFinished();

    public long getScheduledFor();
}
