/*
 * Scheduled unit of work: a named, identifiable limit registry that tracks its state, run count,
 * current execution, group and per-task listeners.
 */
package de.lanteno.scheduling;

import de.lanteno.base.Named2;

public interface Task<V> extends Named2, LimitRegistry, Identifiable, Completable {

    boolean isScheduled();

    @Override
    boolean isDone();

    @Override
    boolean isCancelled();

    TaskId getTaskId();

    TaskGroup getGroup();

    Execution<V> getExecution();

    int getRunCount();

    TaskState getState();

    boolean isRemovable();

    void addListener(ExecutionListener<V> listener);

    boolean removeListener(ExecutionListener<V> listener);

    @Override
    default Id getId() {
        return getTaskId();
    }
}
