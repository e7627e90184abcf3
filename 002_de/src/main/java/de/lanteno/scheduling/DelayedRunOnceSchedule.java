/*
 * Single-run schedule with a fixed delay in nanoseconds, independent of any earlier execution, and
 * priority 1.
 */
package de.lanteno.scheduling;

import java.util.concurrent.TimeUnit;

final class DelayedRunOnceSchedule implements RunSchedule {

    final TimeUnit unit;

    final long delay;

    DelayedRunOnceSchedule(TimeUnit unit, long delay) {
        this.unit = unit;
        this.delay = delay;
    }

    @Override
    public long getDelay(Execution<?> lastExecution) {
        // With unit SECONDS and delay 5 this returns 5,000,000,000; lastExecution is ignored.
        return unit.toNanos(delay);
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public String toString() {
        return "RunSchedule:" + "RUN_ONCE, delay=" + delay + " " + unit;
    }

}
