/*
 * Task type the scheduler works with: a contextual callable, schedule slot and scheduled job, plus
 * periodic flag and reschedule.
 */
package de.lanteno.scheduling.executor;

import de.lanteno.progress.ContextualCallable;

public interface ManagedTask<V> extends ContextualCallable<V>, Slot,
        ScheduledJob<V> {
    public abstract void setPeriodic(boolean periodic);

    public abstract boolean isPeriodic();

    public abstract void reschedule();

}
