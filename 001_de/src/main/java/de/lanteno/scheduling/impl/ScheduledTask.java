/*
 * Joins a run's task, constraint, runnable and delay views into one type, plus schedule to queue
 * the run.
 */
package de.lanteno.scheduling.impl;

import java.util.concurrent.Delayed;

import de.lanteno.scheduling.Constraint;
import de.lanteno.scheduling.Task;

public interface ScheduledTask<V> extends Task<V>, Constraint, Runnable, Delayed {

    void schedule();
}
