package de.lanteno.scheduling.executor;

import de.lanteno.scheduling.Permit;
import de.lanteno.scheduling.TaskFuture;

import java.util.concurrent.Delayed;

/**
 * A queued unit of work. Delayed orders it in the scheduler's delay queue, and its Permit side
 * decides whether it may start.
 */
public interface ScheduledJob<V> extends TaskFuture<V>, Permit, Runnable,
        Delayed {
    /**
     * Called before the job is added to the executor's queue.
     */
    public abstract void prepare();

}
