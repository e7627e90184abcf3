/*
 * Represents one run of a job, linked to the run before it and, created on demand, to the run
 * after it, so a job's runs form a chain numbered from 1. State, waiting for results and
 * cancellation are handed to a RunController. This class adds the delay ordering used to queue
 * runs, the job's constraints held while the run executes, and the step to the next run when the
 * controller calls advance. Deadlines are nanoseconds counted from one class-wide starting point.
 */
package de.lanteno.scheduling.impl;

import de.lanteno.scheduling.Job;
import de.lanteno.scheduling.ExecutionState;
import de.lanteno.scheduling.RunTimestamps;
import de.lanteno.scheduling.Task;

import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents one concrete (scheduled) run of a job.
 *
 * @param <V> result value type
 */
public class ScheduledRun<V> implements ScheduledTask {

    /**
     * Shared by every run, so deadlines from different runs are compared on one clock.
     */
    private static final long startNanos = System.nanoTime();
    final Logger log = LoggerFactory.getLogger(getClass().getName());
    /**
     * The same object as this, passed to the job and the scheduler as the run's handle.
     */
    final ScheduledTask<V> self;

    final RunTimings runTimes = new RunTimings();
    /**
     * Guards the link to the next run and the other chain methods. It is reentrant because nextRun
     * calls hasNext while holding it.
     */
    final Lock lock;
    final RunController state;
    final Task<V> previous;
    /**
     * Guards acquiredConstraints separately from the chain lock.
     */
    private final Lock constraintLock;
    private final String uuid;
    private final JobImpl<V> owner;
    private final long index;
    /**
     * Set by enqueue or setDelay. It has no meaning while the run is NEW, a case getDelay handles
     * separately.
     */
    volatile long deadline;
    private Task<V> next;
    private ConstraintGroup acquiredConstraints;

    /**
     * Creates a run of the given job following the given previous run.
     *
     * @param owner    the belonging job
     * @param previous the previous run, or null for the first run
     */
    public ScheduledRun(JobImpl<V> owner, Task<V> previous) {
        lock = new ReentrantLock();
        uuid = UUID.randomUUID().toString();
        constraintLock = new ReentrantLock();
        this.owner = owner;
        this.previous = previous;
        this.state = new RunController(this, owner);
        // nextIndex returns the previous run's own index, so runs are numbered 1, 2, 3.
        index = previous == null ? 1 : previous.nextIndex() + 1;
        self = this;
    }

    @Override
    public String getName() {
        return uuid;
    }

    @Override
    public boolean isCancelledTask() {
        return cancel(true);
    }

    @Override
    public Exception getException() {
        return state.getFailure();
    }

    @Override
    public ExecutionState getSchedule() {
        return state.currentState();
    }

    @Override
    public boolean isRetrying() {
        return state.isFailed();
    }

    @Override
    public boolean isScheduledTask() {
        return state.isPaused();
    }

    @Override
    public boolean isFinished() {
        return state.isRunning();
    }

    @Override
    public boolean isRunningTask() {
        return state.isWaiting();
    }

    @Override
    public boolean pause() {
        return state.pause();
    }

    @Override
    public boolean resume() {
        return state.resume();
    }

    public long getDelay(TimeUnit unit) {
        // A NEW run has no deadline yet and reports the largest delay, so it sorts after enqueued
        // runs.
        if (isNew()) {
            return Long.MAX_VALUE;
        } else {
            // Example: a deadline of 5_000_000 ns with 2_000_000 ns elapsed gives 3 in
            // milliseconds. An overdue run gives a negative value.
            return unit.convert(deadline - elapsedNanos(), TimeUnit.NANOSECONDS);
        }
    }

    public int compareDelay(Delayed other) {
        // To break ties, arrange so that if deadlines equal,
        // the first submitted task is the one returned first
        if (other == self) // compare zero ONLY if same object
        {
            return 0;
        }
        if (other == null) {
            throw new NullPointerException("Delayed is null");
        }

        // Any other Delayed type fails this cast with a ClassCastException.
        ScheduledRun x = (ScheduledRun) other;
        if (x != null) {
            // Runs are ordered by deadline, then start time, then hash code. Distinct runs never
            // compare equal, so equal hash codes give 1. Example: equal deadlines with startedAt
            // 100 and 200 put the first run ahead with -1.
            long diff = deadline - x.deadline;
            if (diff < 0)
                return -1;
            else if (diff > 0)
                return 1;
            else {
                diff = this.runTimes.startedAt - x.runTimes.startedAt;
                if (diff < 0) {
                    return -1;
                } else if (diff > 0) {
                    return 1;
                }
                if (this.hashCode() < x.hashCode()) {
                    return -1;
                }
                return 1;
            }
        }
        long diff = getDelay(TimeUnit.NANOSECONDS) - other.getDelay(TimeUnit.NANOSECONDS);
        return (diff == 0) ? 1 : ((diff < 0) ? -1 : 1);
    }

    public void run() {
        state.execute();
    }

    public V get()
        throws InterruptedException, ExecutionException {

        // Blocks until the run is done. A cancelled run throws TaskTimeoutException.
        return (V) state.awaitResult();
    }

    public V get(long timeout, TimeUnit unit) {
        // The timeout is converted to nanoseconds. When it expires, TimeoutException is thrown
        // even though this method does not declare it.
        return (V) state.awaitResultTimed(unit.toNanos(timeout));
    }

    public boolean isCancelled() {

        return state.isCancelled();
    }

    public boolean isNew() {
        return state.isNew();
    }

    public boolean isDone() {
        return state.isReady();
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return state.cancel(mayInterruptIfRunning);
    }

    public void schedule() {
        state.enqueue();
    }

    public String toString() {
        return "[Run<" + getJob().getName() + "[" + index + "], " + state + ">]";
    }

    protected void advance() {
        // Called by the controller when the run ends. The next run, if the schedule allows one, is
        // created here and passed with this run to the job's finishRun; when the chain ends, null
        // is passed instead.
        runTimes.endedAt = System.currentTimeMillis();

        ScheduledTask nextRun = null;

        if (hasNext()) {
            nextRun = (ScheduledTask) nextRun();
        }
        state.task.finishRun(self, nextRun);
    }

    final long elapsedNanos() {
        return System.nanoTime() - startNanos;
    }

    @Override
    public RunTimestamps getExecutionInfo() {
        return runTimes;
    }

    void notifyStateChange(final ExecutionState previous, final ExecutionState current) {
        state.task.fireRunEvent(this, previous, current);
    }

    public void insertRun(Task<V> current) {
        throw new UnsupportedOperationException();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public void setRun(Task<V> current) {
        throw new UnsupportedOperationException();
    }

    public Job<V> getJob() {
        return state.task;
    }

    public boolean hasNext() {
        lock.lock();
        try {
            if (null != next) {
                return true;
            } else if (this.state.task.isScheduled()) {
                return false;
            } else {
                final long limit = this.state.task.getSchedule().getRunCount();
                // A run count of Integer.MIN_VALUE means no limit. Otherwise a run has a successor
                // only while its index is below the limit. Example: a limit of 3 gives successors
                // to runs 1 and 2 but not to run 3.
                final boolean b = limit == Integer.MIN_VALUE
                    ? true
                    : (index < limit);

                if (log.isTraceEnabled()) {
                    log.trace("hasNext:" + b + ", " + limit + '/' + index + ' ' + this);
                }
                return b;
            }
        } finally {
            lock.unlock();
        }
    }

    public boolean hasPrevious() {
        lock.lock();
        try {
            return previous != null;
        } finally {
            lock.unlock();
        }
    }

    public Task<V> nextRun() {
        lock.lock();
        try {
            // The next run is created once, and later calls return the same object.
            if (next != null) {
                return next;
            } else if (!hasNext()) {
                throw new NoSuchElementException();
            } else {
                return next = new ScheduledRun<V>(owner, this);
            }
        } finally {
            lock.unlock();
        }
    }

    public int nextIndex() {
        return (int) index;
    }

    public Task<V> previousRun() {
        lock.lock();
        try {
            if (previous == null) {
                throw new NoSuchElementException();
            } else {
                return previous;
            }
        } finally {
            lock.unlock();
        }
    }

    public int previousIndex() {
        // For the first run this gives -1.
        return (int) (index - 2);
    }

    /**
     * Sets the delay of this run.
     *
     * @param nanos the delay from now in nanos
     */
    public void setDelay(long nanos) {
        // Uses the class-wide nanosecond baseline, so a delay of 0 makes the run due now.
        deadline = elapsedNanos() + nanos;
    }

    public boolean acquire() {
        log.trace("acquiring run constraints for {}, {}", owner, Thread.currentThread());

        // A new group is built from the job's current listeners on each call.
        ConstraintGroup group = new ConstraintGroup(owner.getListeners());
        // Constraints are acquired before constraintLock is taken, so that lock is never held
        // while members are asked.
        if (group.acquire()) {
            constraintLock.lock();
            try {
                // A run holds at most one group. A second acquire gives back the new group and
                // throws IllegalStateException.
                if (acquiredConstraints != null) {
                    group.release();
                    throw new IllegalStateException("run constraints already acquired");
                }
                acquiredConstraints = group;
                log.trace("acquired run constraints for {}, {}", owner, Thread.currentThread());
                return true;
            } finally {
                constraintLock.unlock();
            }
        }
        log.trace("Could not aquire run constraints for {}s, {}", owner, Thread.currentThread());
        return false;
    }

    public void release() {
        log.trace("Releasing run constraints for {}", owner);
        ConstraintGroup group = null;
        constraintLock.lock();
        try {
            // The group is taken out under the lock and released outside it. A second release
            // finds null and does nothing.
            group = acquiredConstraints;
            acquiredConstraints = null;
        } finally {
            constraintLock.unlock();
        }
        if (group != null) {
            group.release();
        }
        log.trace("Released for {}", this);
    }

    public void add(Object o) {
        // add and set forward to methods that throw UnsupportedOperationException, so the chain
        // grows only through nextRun.
        insertRun((Task) o);
    }

    public void set(Object o) {
        setRun((Task) o);
    }

    public Object previous() {
        return previousRun();
    }

    public Object next() {
        return nextRun();
    }

    public int compareTo(Object other) {
        // An argument that is not Delayed fails with a ClassCastException.
        return compareDelay((Delayed) other);
    }
}
