package de.lanteno.scheduling;

/**
 * Told of the state changes of a job and of each of its runs.
 */
public interface JobListener<V> {

	void onStateChanged(Task<V> task, ExecutionState oldState, ExecutionState newState);

	void onJobStateChanged(TaskState oldState, TaskState newState);
}
