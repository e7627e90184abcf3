/*
 * Callback interface receiving a task's execution-state changes and its job-state changes as old
 * and new state pairs.
 */
package de.lanteno.scheduling;

public interface StateListener<V> {
    void onStateChanged(
            Task<V> future,
            ExecutionState oldState,
            ExecutionState newState);

    void onJobStateChanged(TaskState oldState, TaskState newState);
}
