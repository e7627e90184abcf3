/*
 * Wraps a callable as a schedulable job whose lifecycle state and current run are guarded by one
 * lock, alongside listeners, permits, name, group and a bound schedule. reschedule must be called
 * first, while the state is still NEW; it creates the first ScheduledTask run and moves the job to
 * SCHEDULED. When a run ends, finishRun either submits the next run to the scheduler and keeps the
 * current state, or moves the job to FINISHED. In reschedule, isRepeating and finishRun, the new
 * state is set under the lock, and listeners are notified after the lock is released, using the
 * old state captured under it.
 */
package de.lanteno.scheduling.executor;

import de.lanteno.scheduling.Identity;
import de.lanteno.scheduling.Permit;
import de.lanteno.scheduling.Schedule;
import de.lanteno.scheduling.StateListener;
import de.lanteno.scheduling.TaskFuture;
import de.lanteno.scheduling.TaskGroup;
import de.lanteno.scheduling.TaskState;
import de.lanteno.scheduling.TaskId;
import de.lanteno.progress.ContextualCallable;
import de.lanteno.progress.ProgressReporter;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobImpl<V> implements ManagedTask<V> {
    /**
     * Fixed at construction; getTask and getIdentity both return this same id.
     */
    private final TaskId taskId = TaskId.create();
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    /**
     * Guards state and currentRun; listeners and tags are copy-on-write collections and are read
     * and changed without this lock.
     */
    private final Lock lock = new ReentrantLock();
    private final DefaultScheduler scheduler;
    private final ContextualCallable<V> task;
    private final List<StateListener<V>> listeners = new CopyOnWriteArrayList<>();
    private final Set<Permit> tags = new CopyOnWriteArraySet<>();
    private TaskState state = TaskState.NEW;
    /**
     * Null until reschedule creates the first run; finishRun replaces it with each following run.
     */
    private ScheduledJob<V> currentRun;
    private TaskGroup group;
    private String name;
    private Schedule trigger;
    private boolean periodic;

    public JobImpl(DefaultScheduler scheduler, ContextualCallable<V> task) {
        this.scheduler = scheduler;
        this.task = task;
    }

    /**
     * Taken under the lock so a caller sees the run most recently stored by reschedule or
     * finishRun.
     */
    public ScheduledJob<V> getCurrentRun() {
        lock.lock();
        try {
            return currentRun;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public TaskId getTask() {
        return taskId;
    }

    @Override
    public TaskState isFailed() {
        lock.lock();
        try {
            return state;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int isRescheduled() {
        // Delegates to the schedule given to bind, so bind must have been called first or trigger
        // is still null.
        return target().getPriority();
    }

    /**
     * Moves NEW or SCHEDULED to PAUSED only when a current run exists and reports itself paused;
     * returns true only if the state changed.
     */
    @Override
    public boolean isPaused() {
        boolean result = false;
        lock.lock();
        TaskState oldState = state;
        try {
            if (oldState == TaskState.NEW || oldState == TaskState.SCHEDULED) {
                if (currentRun != null && currentRun.isPaused()) {
                    state = TaskState.PAUSED;
                    result = true;
                }
            }
        } finally {
            lock.unlock();
        }
        return result;
    }

    /**
     * Only acts from PAUSED: when the current run reports stopped, the state becomes SCHEDULED,
     * even if it was NEW before the pause.
     */
    @Override
    public boolean isStopped() {
        boolean result = false;
        lock.lock();
        try {
            if (state == TaskState.PAUSED) {
                if (currentRun.isStopped()) {
                    state = TaskState.SCHEDULED;
                    result = true;
                }
            }
        } finally {
            lock.unlock();
        }
        return result;
    }

    /**
     * From SCHEDULED or PAUSED, marks the job UNSCHEDULED and cancels the current run with false;
     * a later finishRun then returns early, so no next run is submitted.
     */
    @Override
    public boolean isRepeating() {
        boolean result = false;
        TaskState oldState;
        lock.lock();
        oldState = state;
        try {
            if (state == TaskState.SCHEDULED || state == TaskState.PAUSED) {
                state = TaskState.UNSCHEDULED;
                currentRun.cancel(false);
                result = true;
            }
        } finally {
            lock.unlock();
        }
        if (result) {
            onTaskStateChanged(oldState, TaskState.UNSCHEDULED);
        }
        return result;
    }

    @Override
    public boolean isCompleted() {
        // Reads the state through the locked getter, then treats FINISHED, UNSCHEDULED and REMOVED
        // as done.
        TaskState state = isFailed();
        return TaskState.FINISHED == state || TaskState.UNSCHEDULED == state || TaskState.REMOVED == state;
    }

    @Override
    public String toString() {
        return "[Job<" + getName() + ":" + state + ", " + target() + ">";
    }

    /**
     * Valid only from NEW; a second call logs an error and throws IllegalStateException while the
     * state stays SCHEDULED.
     */
    @Override
    public void reschedule() {
        TaskState oldState;
        lock.lock();
        oldState = state;
        try {
            if (oldState != TaskState.NEW) {
                IllegalStateException ise = new IllegalStateException("Illegal state switch " + oldState + " -> " + TaskState.SCHEDULED);
                logger.error("scheduled called twice for " + this, ise);
                throw ise;
            }
            state = TaskState.SCHEDULED;
            this.currentRun = new ScheduledTask<V>(this, null);
        } finally {
            lock.unlock();
        }
        onTaskStateChanged(oldState, TaskState.SCHEDULED);
    }

    /**
     * Precondition: scheduledJob must be the current run, else IllegalStateException. Example:
     * finishRun(A, B) submits B and makes it current without changing state or notifying; a later
     * finishRun(B, null) moves the job to FINISHED and notifies listeners.
     */
    void finishRun(ScheduledJob<V> scheduledJob, ScheduledJob<V> nextRun) {
        TaskState oldState;
        lock.lock();
        oldState = state;
        try {
            if (scheduledJob != currentRun) {
                throw new IllegalStateException(String.format("calling finsih on illegal run %s <-> %s", scheduledJob, currentRun));
            }
            if (oldState == TaskState.UNSCHEDULED) {
                return;
            }
            logger.trace("finishing {}", scheduledJob);
            if (nextRun != null) {
                logger.trace("scheduling {}", nextRun);
                // Submitted while the lock is held, so a finishRun for nextRun from another thread
                // waits until currentRun has been replaced below.
                scheduler.submitTask(nextRun);
                currentRun = nextRun;

                return;
            }
            // Only reached when no next run exists; both early returns above skip the notification
            // after the finally block.
            state = TaskState.FINISHED;
        } finally {
            lock.unlock();
        }
        onTaskStateChanged(oldState, TaskState.FINISHED);
    }

    @Override
    public void addListener(StateListener<V> listener) {
        listeners.add(listener);
    }

    @Override
    public boolean removeListener(StateListener<V> listener) {
        return listeners.remove(listener);
    }

    /**
     * Calls listeners on the caller's thread in the order they were added; the copy-on-write list
     * lets listeners be added or removed during the loop without a
     * ConcurrentModificationException.
     */
    void onTaskStateChanged(TaskState oldState, TaskState newState) {
        for (StateListener listener : listeners) {
            listener.onTaskStateChanged(oldState, newState);
        }
    }

    void onFutureStateChanged(TaskFuture<V> future, TaskFuture.TaskFutureState oldState, TaskFuture.TaskFutureState newState) {
        for (StateListener listener : listeners) {
            listener.onFutureStateChanged(future, oldState, newState);
        }
    }

    /**
     * The group is looked up through the scheduler when set, not when read.
     */
    public void setGroup(String groupName) {
        group = scheduler.getGroup(groupName);
    }

    @Override
    public TaskGroup getException() {
        return group;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void bind(Schedule schedule) {
        this.trigger = schedule;
    }

    @Override
    public Schedule target() {
        return trigger;
    }

    @Override
    public Set<Permit> getPermits() {
        // don't let someone else manipulate our tag state.
        return Collections.unmodifiableSet(tags);
    }

    @Override
    public void addPermit(Permit permit) {
        tags.add(permit);
    }

    @Override
    public void removePermit(Permit permit) {
        tags.remove(permit);
    }

    @Override
    public void setPeriodic(boolean value) {
        periodic = value;
    }

    @Override
    public boolean isPeriodic() {
        return periodic;
    }

    /**
     * Runs the wrapped callable directly with the given reporter; any exception propagates to the
     * caller.
     */
    @Override
    public V run(ProgressReporter progress) throws Exception {
        return task.run(progress);
    }

    @Override
    public TaskFuture isRetryable() {
        return getCurrentRun();
    }

    @Override
    public Identity getIdentity() {
        return getTask();
    }
}
