/*
 * Repeating schedule that waits a fixed period after the previous execution ended, using the
 * initial delay for the first run and a caller-chosen priority.
 */
package de.lanteno.scheduling;

import java.util.concurrent.TimeUnit;

final class FixedDelaySchedule implements RunSchedule {

    final long initialDelay;

    final TimeUnit unit;

    final long period;

    final int priority;

    FixedDelaySchedule(long initialDelay, TimeUnit unit, long period, int priority) {
        this.initialDelay = initialDelay;
        this.unit = unit;
        this.period = period;
        this.priority = priority;
    }

    @Override
    public long getDelay(Execution<?> lastExecution) {
        if (lastExecution == null) {
            // first run
            return unit.toNanos(initialDelay);
        }
        long lastEnd = lastExecution.getTimes().getEndTime();
        long now = System.currentTimeMillis();
        // Elapsed time since the last end is subtracted from the period: period 10 s with 4 s
        // elapsed gives 6,000,000,000 ns, and the result goes negative once more than a period has
        // passed.
        long delayMillis = now - lastEnd;
        long delayNanos = TimeUnit.MILLISECONDS.toNanos(delayMillis);
        return unit.toNanos(period) - delayNanos;
    }

    @Override
    public int getPriority() {
        return priority;
    }

}
