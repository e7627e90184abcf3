/*
 * Listener whose callbacks do nothing; it is not final, so subclasses can override only the
 * callbacks they need.
 */
package de.lanteno.scheduling;

public class NoOpExecutionListener<V> implements ExecutionListener<V> {

    @Override
    public void onExecutionStateChanged(Execution<V> execution, ExecutionState oldState, ExecutionState newState) {
        // NOOP
    }

    @Override
    public void onTaskStateChanged(TaskState oldState, TaskState newState) {
        // NOOP
    }
}
