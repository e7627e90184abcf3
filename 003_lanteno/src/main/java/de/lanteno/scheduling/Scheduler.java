/*
 * Declares the scheduler contract: a lifecycle of start, shutdown and termination, two ways to
 * hand in work, queries over futures, tasks and groups, and listeners for state changes. The
 * submit methods return a TaskFuture directly, while the schedule methods return a Configurer
 * whose chained with calls set options first. It also extends PermitRegistry, so permits are
 * registered on the scheduler itself.
 */
package de.lanteno.scheduling;

import com.google.common.base.Predicate;

import de.lanteno.progress.ContextualCallable;
import de.lanteno.scheduling.SchedulerListener.SchedulerState;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The scheduler manages all tasks and handles the base behavior around.
 */
public interface Scheduler extends PermitRegistry {
    /**
     * Start the scheduler, the scheduler will not process any work if the
     * scheduler is not started.
     */
    abstract public boolean start();

    abstract public boolean isEmpty();

    abstract public void shutdown();

    abstract public Iterable<TaskFuture<?>> getFutures();

    public boolean isShutdown();

    public boolean isTerminated();

    public boolean awaitTermination(long timeout, TimeUnit unit)
            throws InterruptedException;

    /**
     * Accepts a plain Callable; submitTask takes a ContextualCallable, and the runnable variants
     * give a Void result or the given result value.
     */
    abstract public <V> TaskFuture<V> submit(Callable<V> task);

    abstract public <V> TaskFuture<V> submitTask(ContextualCallable<V> task);

    abstract public TaskFuture<Void> submitRunnable(Runnable task);

    abstract public <V> TaskFuture<V> submitRunnableWithResult(Runnable task,
                                                               V result);

    abstract public Configurer<Void> schedule(Runnable task);

    abstract public <V> Configurer<V> scheduleWithResult(Runnable task,
                                                         V result);

    abstract public <V> Configurer<V> scheduleCallable(Callable<V> task);

    abstract public <V> Configurer<V> scheduleTask(ContextualCallable<V> task);

    abstract public Collection<TaskFuture<?>> getAllFutures();

    /**
     * Each filter method takes a Guava Predicate over the same element type that its get
     * counterpart returns.
     */
    abstract public Collection<TaskFuture<?>> filterFutures(
            Predicate<TaskFuture<?>> filter);

    abstract public Collection<Task<?>> getTasks();

    abstract public Collection<Task<?>> filterTasks(Predicate<Task<?>> filter);

    abstract public Collection<TaskGroup> getGroups();

    abstract public Collection<TaskGroup> filterGroups(
            Predicate<TaskGroup> filter);

    abstract public boolean addListener(SchedulerListener listener);

    abstract public boolean removeListener(SchedulerListener listener);

    abstract public SchedulerState getState();

    abstract public boolean isReady();

    boolean isStopping();
}
