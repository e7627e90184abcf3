package de.lanteno.scheduling;

import de.lanteno.scheduling.TaskFuture.TaskFutureState;

/**
 * Receives old and new states of a task and of its futures.
 */
public interface StateListener<V> {
    void onFutureStateChanged(
            TaskFuture<V> future,
            TaskFutureState oldState,
            TaskFutureState newState);

    void onTaskStateChanged(TaskState oldState, TaskState newState);
}
