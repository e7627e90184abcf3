package de.lanteno.scheduling;

import com.google.common.base.Predicate;

import de.lanteno.progress.ProgressTask;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Scheduler to handle concurrently executed tasks. The scheduler manages task
 * executions, their options and dependencies and offers feedback about tasks
 * and task groups.
 */
public interface Scheduler extends Listenable {
	public boolean isShutdown();

	public boolean isTerminated();

	/**
	 * SchedulerFactory.createImmediate registers a listener that calls this as soon as any job
	 * reaches FINISHED.
	 */
	public void shutdown();

	/**
	 * Returns only an Iterable; getAllTasks and findTasks return Collections of tasks.
	 */
	public Iterable<Task<?>> getTasks();

	/**
	 * @return flag set if scheduler is paused: no new job will be executed until
	 * scheduler becomes unpaused
	 */
	public boolean isPaused();

	public boolean isStarted();

	/**
	 * Blocks the caller for at most the given timeout; an interrupt while waiting surfaces as
	 * InterruptedException.
	 */
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException;

	/**
	 * Instructs the scheduler to start the {@code Callable} and returns a
	 * {@code Future} which get be used to monitor its execution and retrieve its
	 * result.
	 * <p>
	 * For a progress monitor see {@link #submit(ProgressTask)}.
	 *
	 * @param task
	 *            {@code Callable} to be executed as soon as possible
	 * @return future which can be used to obtain the result
	 */
	public <V> Task<V> submit(Callable<V> task);

	/**
	 * Instructs the scheduler to start the {@code ProgressTask} and returns a
	 * {@code Future} which get be used to monitor its execution and retrieve its
	 * result. The returned future has a progress monitor.
	 *
	 * @param task
	 *            {@code ProgressTask} to be executed as soon as possible
	 * @return future which can be used to obtain result and progress
	 */
	public <V> Task<V> submit(ProgressTask<V> task);

	/**
	 * Instructs the scheduler to start the {@code Runnable} and returns a
	 * {@code Future} which get be used to monitor its execution and retrieve its
	 * result.
	 * <p>
	 * For a progress monitor see {@link #submit(ProgressTask)}.
	 *
	 * @param task
	 *            {@code Runnable} to be executed as soon as possible
	 * @return future which can be used to obtain the result
	 */
	public Task<Void> submit(Runnable task);

	/**
	 * Instructs the scheduler to start the {@code Runnable} and returns a
	 * {@code Future} which get be used to monitor its execution and retrieve its
	 * result.
	 * <p>
	 * For a progress monitor see {@link #submit(ProgressTask)}.
	 *
	 * @param task
	 *            {@code Runnable} to be executed as soon as possible
	 * @param result
	 *            to be returned for successful execution
	 * @return future which can be used to obtain result and potential cancellation information
	 */
	public <V> Task<V> submit(Runnable task, V result);

	/**
	 * Prepares a task to be triggered, e.g. scheduled to be run at a later time.
	 * The scheduling behavior may be configured using the {@link Configurer
	 * configurer}.
	 *
	 * @param task
	 *            {@code Runnable} to be executed
	 * @return the configurer for the execution behavior
	 */
	public Configurer<Void> configure(Runnable task);

	/**
	 * Prepares a task to be triggered, e.g. scheduled to be run at a later time.
	 * The scheduling behavior may be configured using the {@link Configurer
	 * configurer}.
	 *
	 * @param task
	 *            {@code Runnable} to be executed
	 * @param result
	 *            to be returned for successful execution
	 * @return the configurer for the execution behavior
	 */
	public <V> Configurer<V> configure(Runnable task, V result);

	/**
	 * Prepares a task to be triggered, e.g. scheduled to be run at a later time.
	 * The scheduling behavior may be configured using the {@link Configurer
	 * configurer}.
	 *
	 * @param task
	 *            {@code Callable} to be executed
	 * @return the configurer for the execution behavior
	 */
	public <V> Configurer<V> configure(Callable<V> task);

	/**
	 * Prepares a task to be triggered, e.g. scheduled to be run at a later time.
	 * The scheduling behavior may be configured using the {@link Configurer
	 * configurer}.
	 *
	 * @param task
	 *            {@code ProgressTask} to be executed
	 * @return the configurer for the execution behavior
	 */
	public <V> Configurer<V> configure(ProgressTask<V> task);

	/**
	 * Returns a collection of all tasks which are not yet started (pending)
	 * and the executed tasks, running, invoked, and completed.
	 *
	 * @return task current or future task.
	 */
	public Collection<Task<?>> getAllTasks();

	/**
	 * Returns a filtered collection of all tasks which are not yet started (pending)
	 * and the executed tasks, running, invoked, and completed.
	 *
	 * @param filter
	 *            predicate to filter results
	 * @return tasks current or future task matching the filter.
	 */
	public Collection<Task<?>> findTasks(Predicate<Task<?>> filter);

	/**
	 * Returns a collection of all jobs currently monitored by this scheduler
	 * holding all current or future tasks which belong to this job.
	 *
	 * @return task current or future task.
	 */
	public Collection<Job<?>> getAllJobs();

	/**
	 * Returns a filtered collection of all jobs currently monitored by this
	 * scheduler holding all current or future tasks which belong to this job.
	 *
	 * @param filter
	 *            predicate to filter results
	 * @return tasks current or future task matching the filter.
	 */
	public Collection<Job<?>> findJobs(Predicate<Job<?>> filter);

	/**
	 * Returns a collection of all groups currently monitored by this scheduler
	 * holding all current or future tasks which belong to this group.
	 *
	 * @return task current or future task.
	 */
	public Collection<JobGroup> getAllGroups();

	/**
	 * Returns a filtered collection of all groups currently monitored by this
	 * scheduler holding all current or future tasks which belong to this group.
	 *
	 * @param filter
	 *            predicate to filter results
	 * @return tasks current or future task.
	 */
	public Collection<JobGroup> findGroups(Predicate<JobGroup> filter);

	/**
	 * These SchedulerListener overloads sit beside the Constraint-typed addListener and
	 * removeListener inherited from Listenable, so the argument type picks which listener set is
	 * changed.
	 */
	public boolean addListener(SchedulerListener listener);

	public boolean removeListener(SchedulerListener listener);

	/**
	 * Returns a SchedulerState, the same type that SchedulerListener group callbacks receive.
	 */
	public SchedulerState getConfig();

	public boolean isRunning();
	
	public boolean isClosed();

}
