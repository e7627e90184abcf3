package de.lanteno.scheduling;

import com.google.common.base.Predicate;

import de.lanteno.task.Job;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Lifecycle plus submission: submit* queue a job at once with defaults, while configure* return a
 * Configurer whose get() yields a Job that submitTask accepts.
 */
public interface Scheduler extends LimitRegistry {

    /**
     Starts scheduler.
     This method has no effect if scheduler is currently running, terminated or shutting down.
     @return true if succeeded in starting the scheduler, false otherwise 
     */
    boolean start();

    /**
     Returns running state of this scheduler.
     @return true if scheduler is running, false otherwise
     */
    boolean isRunning();

    /**
     Depending on implementation this method will just initiate shutdown or force shutdown and attempt to stop all running tasks
     */
    void stop();

    /**
     * Executions as an Iterable, next to the Collection view from getExecutions.
     */
    Iterable<Execution<?>> getExecutionIterable();

    /**
     Returns shutdown state of this scheduler.
     @return true if scheduler is shutting down, false otherwise
     */
    boolean isShuttingDown();

    /**
     Returns termination state of this scheduler.
     @return true if scheduler is terminated, false otherwise
     */
    boolean isTerminated();

    /**
     Blocks until the scheduler is terminated.
     @return true if scheduler was terminated in given timeout, may return earlier if scheduler is terminated
     @throws java.lang.InterruptedException if another thread interrupted the current thread while waiting
     */
    boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException;

    /**
     Submits a callable with default settings.
     Default settings mean: use priority and limits of superimposed task, create randomly named superimposed task group and use single run once schedule
     */
    <V> Execution<V> submitCallable(Callable<V> callable);

    <V> Execution<V> submitTask(Job<V> task);

    /**
     * A Runnable has no result, so its Execution is typed Void; submitRunnableWithResult returns
     * the given value instead.
     */
    Execution<Void> submitRunnable(Runnable runnable);

    <V> Execution<V> submitRunnableWithResult(Runnable runnable, V result);

    /**
     * Typed Void for the same reason as submitRunnable.
     */
    Configurer<Void> configureRunnable(Runnable runnable);

    <V> Configurer<V> configureRunnableWithResult(Runnable runnable, V result);

    <V> Configurer<V> configureCallable(Callable<V> callable);

    <V> Configurer<V> configureTask(Job<V> task);

    Collection<Execution<?>> getExecutions();

    /**
     * The *Matching variants filter with a Guava Predicate over executions, tasks or task groups.
     */
    Collection<Execution<?>> getExecutionsMatching(Predicate<Execution<?>> filter);

    Collection<Task<?>> getTasks();

    Collection<Task<?>> getTasksMatching(Predicate<Task<?>> filter);

    Collection<TaskGroup> getTaskGroups();

    Collection<TaskGroup> getTaskGroupsMatching(Predicate<TaskGroup> filter);

    /**
     Adds task listener.
     @return true if succeeded in adding the listener, false otherwise
     */
    boolean addTransitionListener(TransitionListener listener);

    /**
     Removes task listener.
     @return true if succeeded in removing the listener, false otherwise
     */
    boolean removeTransitionListener(TransitionListener listener);

    /**
     Retrieves current scheduler state
     @return scheduler state
     */
    SchedulerState getState();

    /**
     Returns accepting tasks state of this scheduler.
     @return true if scheduler is accepting tasks, false otherwise
     */
    boolean isAcceptingTasks();

    /**
     Returns the scheduler started state
     @return true if the scheduler is started, false otherwise
     */
    boolean isStarted();

}
