/*
 * Repeating schedule that times each run from the previous execution's start rather than its end,
 * using the initial delay for the first run and a caller-chosen priority.
 */
package de.lanteno.scheduling;

import java.util.concurrent.TimeUnit;

final class FixedRateSchedule implements RunSchedule {

    final long initialDelay;

    final TimeUnit unit;

    final long period;

    final int priority;

    FixedRateSchedule(long initialDelay, TimeUnit unit, long period, int priority) {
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
        long lastStart = lastExecution.getTimes().getStartTime();
        long now = System.currentTimeMillis();
        // Period 10 s with the last start 3 s ago gives 7,000,000,000 ns; after 12 s the result is
        // -2,000,000,000.
        long duration = now - lastStart;
        long durationNanos = TimeUnit.MILLISECONDS.toNanos(duration);
        return unit.toNanos(period) - durationNanos;
    }

    @Override
    public int getPriority() {
        return priority;
    }

}
