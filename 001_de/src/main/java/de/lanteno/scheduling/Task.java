package de.lanteno.scheduling;

import java.util.ListIterator;
import java.util.concurrent.Future;

/**
 * Contains the reference to the job with additional task specific runtime
 * information: the current state of the task the execution reference, the
 * execution timing information, etc.
 * 
 * @param <V>
 *            the result type
 */
public interface Task<V> extends Stateful, ListIterator<Task<V>>, Future<V> {
	/**
	 * Task is also a Future and a ListIterator over tasks. The Task-suffixed queries stand beside
	 * inherited methods such as Future.isCancelled.
	 */
	public ExecutionState getSchedule();

	@Override
	public boolean pause();

	@Override
	public boolean resume();

	public boolean isCancelledTask();

	public Job<V> getJob();

	public Exception getException();

	public boolean isRunningTask();

	public boolean isFinished();

	public boolean isScheduledTask();

	public boolean isRetrying();

	public RunTimestamps getExecutionInfo();

	public String getName();
}
