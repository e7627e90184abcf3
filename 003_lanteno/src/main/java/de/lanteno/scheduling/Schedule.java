/*
 * Declares a priority and the next delay in nanoseconds, given the last future.
 */
package de.lanteno.scheduling;

public interface Schedule {
    int DEFAULT_PRIORITY = Integer.MIN_VALUE;
    long NO_DELAY = 0;

    public int getPriority();

    public long getDelayNanos(TaskFuture<?> lastFuture);
}
