/*
 * Scheduler-wide observer with separate changing and changed scheduler callbacks, plus task and
 * execution callbacks that, unlike ExecutionListener's, carry the task.
 */
package de.lanteno.scheduling;

public interface TransitionListener {

    void onSchedulerStateChanging(SchedulerState oldState, SchedulerState newState);

    void onSchedulerStateChanged(SchedulerState oldState, SchedulerState newState);

    void onTaskStateChanged(Task<?> task, TaskState oldState, TaskState newState);

    void onExecutionStateChanged(Execution<?> execution, ExecutionState oldState, ExecutionState newState);

}
