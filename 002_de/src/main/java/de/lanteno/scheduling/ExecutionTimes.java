/*
 * Execution timestamps; fixed schedules subtract them from System.currentTimeMillis, so they are
 * read as milliseconds.
 */
package de.lanteno.scheduling;

public interface ExecutionTimes {

    public static final long UNSET_TIME = -1;

    long getScheduledTime();

    long getStartTime();

    long getEndTime();

    long getPauseTime();

    long getUpdateTime();

}
