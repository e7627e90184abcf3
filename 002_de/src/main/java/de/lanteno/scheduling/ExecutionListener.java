/*
 * Per-task callbacks; unlike TransitionListener, the task-state callback does not carry the task.
 */
package de.lanteno.scheduling;

public interface ExecutionListener<V> {

    void onExecutionStateChanged(Execution<V> execution, ExecutionState oldState, ExecutionState newState);

    void onTaskStateChanged(TaskState oldState, TaskState newState);

}
