/*
 * Shown implementations return nanoseconds and treat a null last execution as the first run.
 */
package de.lanteno.scheduling;

public interface RunSchedule {

    public static final int DEFAULT_PRIORITY = Integer.MIN_VALUE;

    public static final long NO_DELAY = 0;

    long getDelay(Execution<?> lastExecution);

    int getPriority();

}
