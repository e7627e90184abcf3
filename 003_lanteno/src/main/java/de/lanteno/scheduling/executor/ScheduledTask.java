/*
 * Represents one run of a job: its due time, its state, its result and its link to the run that
 * follows. Each run creates its successor through getNext, so runs are numbered 1, 2, 3, and they
 * are ordered by deadline through compareDelay. run does nothing unless prepare has first moved
 * the run from NEW to WAITING and fixed its deadline. tryAcquire takes all of the job's permits
 * and release gives them back. The inner StateSync, an AbstractQueuedSynchronizer, holds the state
 * and lets get callers block until the run settles. When a run ends, the job receives the
 * successor through finishRun.
 */
package de.lanteno.scheduling.executor;

import com.google.common.base.Preconditions;

import de.lanteno.progress.ProgressReporter;
import de.lanteno.progress.ThrottledReporter;
import de.lanteno.scheduling.HandlerHolder;
import de.lanteno.scheduling.Permit;
import de.lanteno.scheduling.Task;
import de.lanteno.scheduling.TaskFuture;
import de.lanteno.scheduling.TaskFuture.TaskFutureState;
import de.lanteno.scheduling.Timing;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledTask<V> implements DelayedRun {

    /**
     * Base for deadline arithmetic: deadline and elapsedNanos both count nanoseconds since this
     * class was loaded, so every comparison uses the same System.nanoTime origin.
     */
    private static final long EPOCH_NANOS = System.nanoTime();

    private final Logger log = LoggerFactory.getLogger(getClass().getName());
    private final Timestamps stats = new Timestamps();
    /**
     * Guards the deadline setup in enqueue and the lazy successor link. It is reentrant, so
     * getNext can call hasNext while already holding it.
     */
    private final Lock runLock = new ReentrantLock();
    private final StateSync state;
    private final long sequenceNumber;
    private final TaskFuture<V> previousEntry;
    private final JobImpl<V> jobSpec;
    /**
     * Due time in nanoseconds since EPOCH_NANOS. It is volatile so compareDelay and getDelay see
     * the value written by enqueue or setDeadline without taking runLock.
     */
    private volatile long deadline;
    /**
     * Successor run, created at most once by getNext and read under runLock.
     */
    private TaskFuture<V> nextEntry;
    private final String uuid = UUID.randomUUID().toString();
    /**
     * Alias of this, used in compareDelay's identity check and when this run is handed to the
     * reporter handler and to finishRun.
     */
    private final DelayedRun<V> self;
    private final Lock constraintLock = new ReentrantLock();
    /**
     * Permits this run holds between tryAcquire and release, guarded by constraintLock; null while
     * none are held.
     */
    private ConstraintSet acquiredConstraints;

    public ScheduledTask(final JobImpl<V> task, final TaskFuture<V> pred) {
        jobSpec = task;
        previousEntry = pred;
        state = new StateSync(jobSpec);
        // Runs are numbered from 1, and run n's successor gets n + 1 because nextIndex returns the
        // sequence number.
        sequenceNumber = pred == null ? 1L : pred.nextIndex() + 1;
        self = this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public boolean cancel() {
        return cancel(true);
    }

    @Override
    public Exception getException() {
        return state.getException();
    }

    @Override
    public TaskFutureState getFutureState() {
        return state.currentState();
    }

    @Override
    public boolean isFailed() {
        return state.isFailed();
    }

    @Override
    public boolean isPaused() {
        return state.isPaused();
    }

    @Override
    public boolean isRunning() {
        return state.isRunning();
    }

    @Override
    public boolean isWaiting() {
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

    @Override
    public long getDelay(TimeUnit unit) {
        // A run that has not been prepared has no deadline yet, so it reports the largest possible
        // delay and never looks due.
        if (isNew()) {
            return Long.MAX_VALUE;
        } else {
            // For example, a deadline 10 s after the epoch with 7 s elapsed gives 3 s; once the
            // deadline has passed, the delay is negative.
            return unit.convert(deadline - elapsedNanos(), TimeUnit.NANOSECONDS);
        }
    }

    /**
     * Orders runs by deadline, then by enqueue time, then by identity hash. Two distinct runs
     * never compare as equal, because equal hashes fall through to 1.
     */
    public int compareDelay(Delayed o) {
        if (o == self) { // compare zero ONLY if same object
            return 0;
        }

        if (o == null) {
            throw new NullPointerException("Delayed is null");
        }
        ScheduledTask t = (ScheduledTask) o;
        if (t != null) {
            final long diff = deadline - t.deadline;
            if (diff < 0) {
                return -1;
            } else if (diff > 0) {
                return 1;
            }

            // On equal deadlines, the run enqueued earlier by wall clock goes first.
            final long diffTime = stats.enqueuedMillis - t.stats.enqueuedMillis;
            if (diffTime < 0) {
                return -1;
            } else if (diffTime > 0) {
                return 1;
            }
            
            if (hashCode() < t.hashCode()) {
                return -1;
            } else {
                return 1;
            }
        } else {
            long d = (getDelay(TimeUnit.NANOSECONDS) - o.getDelay(TimeUnit.NANOSECONDS));
            return (d == 0) ? 1 : ((d < 0) ? -1 : 1);
        }
    }

    @Override
    public void run() {
        // Takes effect only if the run is WAITING; StateSync.execute makes that check.
        state.execute();
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        return state.awaitResult();
    }

    @Override
    public V get(long timeout, TimeUnit unit) {
        // Blocks for at most the given time. TimeoutException, InterruptedException and
        // ExecutionException escape through rethrow even though this signature declares none of
        // them.
        return state.getWithTimeout(unit.toNanos(timeout));
    }

    @Override
    public boolean isCancelled() {
        return state.isCancelled();
    }

    public boolean isNew() {
        return state.isNew();
    }

    @Override
    public boolean isDone() {
        // A run counts as done only when it is terminal and its runner field has been cleared by
        // releaseShared.
        return state.isSettled();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return state.cancel(mayInterruptIfRunning);
    }

    @Override
    public void prepare() {
        // Moves the run from NEW to WAITING and fixes its deadline; later calls have no effect.
        state.enqueue();
    }

    @Override
    public String toString() {
        return "[Run<" + getTask().getName() + "[" + sequenceNumber + "], " + state
                + ">]";
    }

    /**
     * Only completedMillis is stamped here; cancel separately stamps endedMillis.
     */
    protected void recordCompletion() {
        stats.completedMillis = System.currentTimeMillis();
    }

    /**
     * Passes the successor run to the job's finishRun, or null when hasNext reports that the
     * series is over. getNext creates the successor on first use.
     */
    protected void notifySuccessor() {
        DelayedRun next = null;
        if (hasNext()) {
            next = (DelayedRun) getNext();
        }
        state.spec.finishRun(self, next);
    }

    private long elapsedNanos() {
        return System.nanoTime() - EPOCH_NANOS;
    }

    @Override
    public Timing getTiming() {
        return stats;
    }

    void notifyStateChange(TaskFutureState oldState, TaskFutureState newState) {
        state.spec.onFutureStateChanged(this, oldState, newState);
    }

    /**
     * State machine of a run built on AbstractQueuedSynchronizer. The synchronizer state holds one
     * of the constants below; shared acquire succeeds once the run is settled, and releaseShared
     * wakes blocked get callers. Transitions use compare-and-set loops, so a concurrent cancel,
     * pause and completion each see a consistent state and only one of them wins.
     */
    private final class StateSync extends AbstractQueuedSynchronizer {
        /**
         * The constants are powers of two so isTerminal and isCancelled can test a group of states
         * with one mask. For example, FAILED (32) matches the terminal mask, while RUNNING (2) and
         * PAUSED (4) do not.
         */
        private static final int STATE_NEW = 0;
        private static final int STATE_WAITING = 1;
        private static final int STATE_RUNNING = 2;
        private static final int STATE_PAUSED = 4;
        private static final int STATE_CANCEL_REQUESTED = 8;
        private static final int STATE_CANCELLED = 16;
        private static final int STATE_FAILED = 32;
        private static final int STATE_FINISHED = 64;
        private static final int STATE_REMOVED = 128;

        private final JobImpl<V> spec;
        /**
         * Filled in whenever the run ends, so code holding a ResultCancellationException can still
         * wait for the value a cancelled run produced.
         */
        private final BlockingResult<V> resultHolder = new BlockingResult<>();
        /**
         * The state the run was in before pause, which resume restores; -1 when the run is not
         * paused.
         */
        private final AtomicInteger pausedState = new AtomicInteger(-1);
        private V result;
        private Throwable failure;
        /**
         * Thread executing the run, which cancel interrupts. tryReleaseShared clears it, and that
         * is what lets isSettled turn true.
         */
        private volatile Thread runner;
        private volatile ProgressReporter context;
        final ScheduledTask owner = ScheduledTask.this;

        public StateSync(JobImpl<V> task) {
            this.spec = task;
        }

        public void enqueue() {
            // Only the first call from NEW has any effect, so the deadline is computed once.
            if (owner.state.compareAndSetState(STATE_NEW, STATE_WAITING)) {
                final Lock lock = owner.runLock;
                lock.lock();
                try {
                    long now = System.currentTimeMillis();
                    owner.stats.enqueuedMillis = now;
                    TaskFuture pred = owner.previousEntry;
                    // The delay comes from the job's schedule, given the previous run. For
                    // example, 5_000_000_000 ns gives dueMillis = now + 5000.
                    long delay = spec.target().getDelayNanos(pred);
                    owner.deadline = owner.elapsedNanos() + delay;
                    owner.stats.dueMillis = now + TimeUnit.NANOSECONDS.toMillis(delay);
                } finally {
                    lock.unlock();
                }
                // Notified after unlocking, so the job's listener code runs without runLock held.
                owner.notifyStateChange(TaskFutureState.NEW, TaskFutureState.WAITING);
            }
        }

        public boolean resume() {
            while (true) {
                final int state = getState();
                if (state != STATE_PAUSED) {
                    return false;
                }
                // restore the state saved when pausing
                final int cached = pausedState.get();
                if (compareAndSetState(STATE_PAUSED, cached)) {
                    // The saved value is cleared only if it still holds the state just restored,
                    // so a value stored by a concurrent pause is not wiped.
                    pausedState.compareAndSet(cached, -1);
                    owner.notifyStateChange(stateOf(state), stateOf(cached));
                    return true;
                }
            }
        }

        public boolean pause() {
            while (true) {
                final int state = getState();
                // NEW and WAITING runs can be paused. Running or terminal runs cannot, and a run
                // that is already paused is not paused twice.
                if (isTerminal(state) || state == STATE_RUNNING || state == STATE_PAUSED) {
                    return false;
                }
                pausedState.set(state);
                if (compareAndSetState(state, STATE_PAUSED)) {
                    // blocks the job from running while this run stays paused
                    final Permit permit = new Permit() {
                        @Override
                        public boolean tryAcquire() {
                            return !isPaused();
                        }

                        @Override
                        public void release() {
                            spec.remove(this);
                        }
                    };
                    spec.add(permit);
                    owner.notifyStateChange(stateOf(state), TaskFutureState.PAUSED);
                    return true;
                }
            }
        }

        public boolean isWaiting() {
            return getState() == STATE_WAITING;
        }

        public boolean isRunning() {
            return getState() == STATE_RUNNING;
        }

        public boolean isPaused() {
            return getState() == STATE_PAUSED;
        }

        public boolean isFailed() {
            return getState() == STATE_FAILED;
        }

        public boolean isNew() {
            return getState() == STATE_NEW;
        }

        public TaskFutureState currentState() {
            return stateOf(getState());
        }

        public TaskFutureState stateOf(int state) {
            switch (state) {
                case STATE_NEW:
                    return TaskFutureState.NEW;
                case STATE_WAITING:
                    return TaskFutureState.WAITING;
                case STATE_RUNNING:
                    return TaskFutureState.RUNNING;
                case STATE_PAUSED:
                    return TaskFutureState.PAUSED;
                case STATE_CANCEL_REQUESTED:
                    return TaskFutureState.CANCEL_REQUESTED;
                case STATE_CANCELLED:
                    return TaskFutureState.CANCELLED;
                case STATE_FAILED:
                    return TaskFutureState.FAILED;
                case STATE_FINISHED:
                    return TaskFutureState.FINISHED;
                case STATE_REMOVED:
                    return TaskFutureState.REMOVED;
                default:
                    throw new IllegalStateException("unknown state");
            }
        }

        public Exception getException() {
            // A Throwable that is not an Exception, such as an Error, is wrapped in a new
            // Exception; the result is null when the run has not failed.
            return null != failure && !(failure instanceof Exception) ? new Exception(failure) : (Exception) failure;
        }

        public V getWithTimeout(long nanos) {
            try {
                owner.log.trace("in get: {} ({})", owner, Thread.currentThread());
                // Waits until the run is settled; the argument 0 is ignored by tryAcquireShared.
                if (!tryAcquireSharedNanos(0, nanos)) {
                    throw new TimeoutException();
                }
                // Both cancel states pass resultHolder along, so the caller can still wait for
                // whatever the cancelled run produces.
                if (getState() == STATE_CANCEL_REQUESTED) {
                    throw new ResultCancellationException("operation cancelled", resultHolder);
                }
                if (getState() == STATE_CANCELLED) {
                    throw new ResultCancellationException("operation cancelled", resultHolder);
                }
                if (failure != null) {
                    throw new ExecutionException(failure);
                }
                return result;
            } catch (Throwable t) {
                // rethrow throws t unchanged, so checked exceptions such as TimeoutException leave
                // this method undeclared.
                throw rethrow(t);
            }
        }

        public V awaitResult() throws InterruptedException, ExecutionException {
            // Performs the same checks as getWithTimeout, but waits without a limit and throws
            // InterruptedException if interrupted.
            acquireSharedInterruptibly(0);
            if (getState() == STATE_CANCEL_REQUESTED) {
                throw new ResultCancellationException("operation cancelled", resultHolder);
            }
            if (getState() == STATE_CANCELLED) {
                throw new ResultCancellationException("operation cancelled", resultHolder);
            }
            if (failure != null) {
                throw new ExecutionException(failure);
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        public void execute() {
            owner.log.debug("Running {}", this);
            if (!compareAndSetState(STATE_WAITING, STATE_RUNNING)) {
                return; // only a waiting run may start
            }
            // RUNNING is announced before the job starts, so listeners see it ahead of the job's
            // own work.
            owner.notifyStateChange(TaskFutureState.WAITING, TaskFutureState.RUNNING);

            try {
                runner = Thread.currentThread();
                owner.stats.startedMillis = System.currentTimeMillis();
                // A periodic job gets a throttled wrapper around a null reporter; other jobs get a
                // reporter from the global handler.
                context = spec.isPeriodic() ? ThrottledReporter.wrap((ProgressReporter)null)
                    : HandlerHolder.getHandler().reporterFor(owner.self);
                V res = spec.run(context);
                complete(res);
            } catch (de.lanteno.scheduling.ResultCancellationException ex) {
                owner.log.debug("Cancellation exception caught in {}: {}", this, ex);
                try {
                    complete((V) ex.getValue());
                } catch (InterruptedException ignore) {
                    owner.log.warn(String.format("Interrupted while retrieving partial result",
                                spec), ignore);
                    // Sets the interrupt status again after the interrupted wait, then completes
                    // without a value.
                    Thread.currentThread().interrupt();
                    complete(null);
                }
            } catch (CancellationException ex) {
                owner.log.debug("Cancellation exception caught in {}: {}", this, ex);
                // A plain cancellation completes with null rather than counting as a failure.
                complete(null);
            } catch (Throwable ex) {
                owner.log.warn(String.format(
                            "Exception while executing background task '%s'",
                            spec), ex);
                fail(ex);
            } finally {
                if (context != null) {
                    context.finish();
                }
            }
        }

        /**
         * Records a failure unless the run has already ended. Publishing null to resultHolder
         * wakes anyone waiting for a partial value, and the successor is still handed to
         * finishRun.
         */
        private void fail(Throwable exception) {
            while (true) {
                int state = getState();
                if (isTerminal(state)) {
                    return;
                }
                if (compareAndSetState(state, STATE_FAILED)) {
                    failure = exception;
                    result = null;
                    resultHolder.publish(null);
                    releaseShared(0);
                    owner.recordCompletion();
                    owner.notifyStateChange(stateOf(state), TaskFutureState.FAILED);
                    owner.notifySuccessor();
                    break;
                }
            }
        }

        /**
         * Settles the run with a value. A pending cancel request becomes CANCELLED but keeps the
         * value; an already CANCELLED run stores the value without another state notification; any
         * other terminal state ignores the call; otherwise the run becomes FINISHED. Each settling
         * branch publishes the value, wakes waiters, stamps completion and passes the successor
         * on.
         */
        private void complete(V result) {
            while (true) {
                int state = getState();
                if (state == STATE_CANCEL_REQUESTED
                        && compareAndSetState(state, STATE_CANCELLED)) {
                    this.result = result;
                    resultHolder.publish(result);
                    releaseShared(0);
                    owner.recordCompletion();
                    owner.notifyStateChange(stateOf(state), TaskFutureState.CANCELLED);
                    owner.notifySuccessor();
                    break;
                } else if (state == STATE_CANCELLED) {
                    this.result = result;
                    resultHolder.publish(result);
                    releaseShared(0);
                    owner.recordCompletion();
                    owner.notifySuccessor();
                    break;
                } else if (isTerminal(state)) {
                    return;
                }

                if (compareAndSetState(state, STATE_FINISHED)) {
                    this.result = result;
                    resultHolder.publish(result);
                    releaseShared(0);
                    owner.recordCompletion();
                    owner.notifyStateChange(stateOf(state), TaskFutureState.FINISHED);
                    owner.notifySuccessor();
                    break;
                }
            }
        }

        boolean isCancelled() {
            // True for both a pending cancel request and a completed cancel.
            return (getState() & (STATE_CANCEL_REQUESTED | STATE_CANCELLED)) != 0;
        }

        private boolean isTerminal(int state) {
            return (state & (STATE_CANCEL_REQUESTED | STATE_CANCELLED | STATE_FAILED | STATE_FINISHED | STATE_REMOVED)) != 0;
        }

        boolean isSettled() {
            // When a running run is cancelled, releaseShared clears runner at once. A waiting get
            // therefore throws while the job body may still be running, and the exception's holder
            // delivers the later value.
            return isTerminal(getState()) && owner.state.runner == null;
        }

        /**
         * A running run is cancelled only when mayInterruptIfRunning is true; it moves to
         * CANCEL_REQUESTED and settles later through complete. Any other non-terminal run goes
         * straight to CANCELLED. Only a run cancelled while WAITING stamps completion and hands on
         * its successor here, since it can no longer execute.
         */
        boolean cancel(boolean mayInterruptIfRunning) {
            while (true) {
                int state = getState();
                if (state == STATE_RUNNING && !mayInterruptIfRunning) {
                    return false;
                } else if (isTerminal(state)) {
                    return false;
                }

                int newState = state != STATE_RUNNING ? STATE_CANCELLED
                        : STATE_CANCEL_REQUESTED;
                if (compareAndSetState(state, newState)) {
                    if (mayInterruptIfRunning) {
                        Thread t = runner;
                        if (t != null) {
                            owner.log.debug("Interrupting runner thread {}", t);
                            t.interrupt();
                        }
                    }
                    releaseShared(0);

                    if (state == STATE_WAITING) {
                        owner.recordCompletion();
                    }
                    owner.notifyStateChange(stateOf(state), stateOf(newState));
                    owner.stats.endedMillis = System.currentTimeMillis();

                    if (state == STATE_WAITING) {
                        owner.notifySuccessor();
                    }
                    return true;
                }
            }
        }

        @Override
        protected int tryAcquireShared(int acquires) {
            // Shared mode: 1 lets every waiter through once the run is settled, and -1 makes them
            // block.
            return isSettled() ? 1 : -1;
        }

        @Override
        protected boolean tryReleaseShared(int releases) {
            // Clearing runner is what makes isSettled true for the waiters this release wakes.
            runner = null;
            return true;
        }

        @Override
        public String toString() {
            return spec != null ? spec.toString() : "unknown<" + stateOf(getState())
                    + ">";
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable _t) throws T {
            throw (T) _t;
        }
    }

    /**
     * Wall-clock milliseconds for this run's milestones; -1 means the milestone has not been
     * reached.
     */
    private static final class Timestamps implements Timing {

        volatile long dueMillis = -1;
        volatile long enqueuedMillis = -1;
        volatile long endedMillis = -1;
        volatile long startedMillis = -1;
        volatile long completedMillis = -1;

        @Override
        public long getCompleted() {
            return completedMillis;
        }

        @Override
        public long getLastRun() {
            return startedMillis;
        }

        @Override
        public long getCreated() {
            return enqueuedMillis;
        }

        @Override
        public long getScheduledFor() {
            return dueMillis;
        }

        @Override
        public String toString() {
            return enqueuedMillis + "/" + startedMillis + "/" + completedMillis;
        }

        @Override
        public long getLastFinished() {
            return endedMillis;
        }
    }

    @Override
    public boolean hasNext() {
        final Lock lock = runLock;
        lock.lock();
        try {
            if (null != nextEntry) {
                return true;
            }
            // A completed job ends the series even if the run limit would allow more.
            if (state.spec.isCompleted()) {
                return false;
            }
            // The schedule's getPriority value serves as the run limit. Integer.MIN_VALUE means
            // unlimited; otherwise run n has a successor only while n is below the limit. With a
            // limit of 3, runs 1 and 2 have a successor and run 3 does not.
            long repeat = state.spec.target().getPriority();
            boolean result = repeat == Integer.MIN_VALUE ? true : sequenceNumber < repeat;
            if (log.isTraceEnabled()) {
                log.trace("hasNext:" + result + ", " + repeat + "/" + sequenceNumber
                        + " " + this);
            }
            return result;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean hasPrevious() {
        final Lock lock = runLock;
        lock.lock();
        try {
            return previousEntry != null;
        } finally {
            lock.unlock();
        }
    }

    public void insert(final TaskFuture<V> e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    public void replace(TaskFuture<V> e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<V> getTask() {
        return state.spec;
    }

    public TaskFuture<V> getNext() {
        final Lock lock = runLock;
        lock.lock();
        try {
            if (nextEntry != null) {
                return nextEntry;
            }

            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // The successor is created once and cached, so repeated calls return the same object,
            // numbered one above this run.
            nextEntry = new ScheduledTask<>(jobSpec, this);
            return nextEntry;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int nextIndex() {
        return (int) sequenceNumber;
    }

    public TaskFuture<V> getPrevious() {
        final Lock lock = runLock;
        lock.lock();
        try {
            if (previousEntry == null) {
                throw new NoSuchElementException();
            }
            return previousEntry;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int previousIndex() {
        // For the first run this gives -1.
        return (int) (sequenceNumber - 2);
    }

    /**
     * Replaces the deadline computed in enqueue, measured from the same epoch; for example, 0
     * makes the run due immediately.
     */
    public void setDeadline(long nanos) {
        deadline = elapsedNanos() + nanos;
    }

    @Override
    public boolean tryAcquire() {
        log.trace("acquiring run constraints for {}, {}", jobSpec, Thread.currentThread());
        final Set<Permit> permits = jobSpec.getPermits();
        // All or nothing: either every permit of the job is taken, or none remains held.
        ConstraintSet constraintSet = new ConstraintSet(permits);
        if (constraintSet.tryAcquire()) {
            final Lock lock = constraintLock;
            lock.lock();
            try {
                // A second successful acquire without an intervening release is refused, and the
                // newly taken permits are returned before throwing so they do not stay held.
                if (acquiredConstraints != null) {
                    constraintSet.release();
                    throw new IllegalStateException("run constraints already acquired");
                }
                acquiredConstraints = constraintSet;
                log.trace("acquired run constraints for {}, {}",
                        jobSpec, Thread.currentThread());
                return true;
            } finally {
                lock.unlock();
            }
        }
        log.trace("Could not aquire run constraints for {}s, {}", jobSpec,
                Thread.currentThread());
        return false;
    }

    @Override
    public void release() {
        log.trace("Releasing run constraints for {}", jobSpec);
        ConstraintSet acquired = null;
        final Lock lock = constraintLock;
        lock.lock();
        try {
            acquired = acquiredConstraints;
            // The set is swapped out under the lock and released after unlocking, so permit
            // release code runs without constraintLock held, and a repeated release finds null and
            // does nothing.
            acquiredConstraints = null;
        } finally {
            lock.unlock();
        }
        if (acquired != null) {
            acquired.release();
        }
        log.trace("Released for {}", this);
    }

    @Override
    public void add(Object e) {
        insert((TaskFuture) e);
    }

    @Override
    public void set(Object e) {
        replace((TaskFuture) e);
    }

    @Override
    public Object previous() {
        return getPrevious();
    }

    @Override
    public Object next() {
        return getNext();
    }

    @Override
    public int compareTo(Object o) {
        return compareDelay((Delayed) o);
    }

    /**
     * Groups a job's permits so they are acquired and released as a single Permit.
     */
    private static final class ConstraintSet implements Permit {

        private final Set<Permit> constraints;
        private final Logger log = LoggerFactory.getLogger(getClass().getName());

        ConstraintSet(final Set<Permit> permits) {
            Preconditions.checkNotNull(permits, "no constraints");
            constraints = permits;
        }

        @Override
        public boolean tryAcquire() {
            Throwable exception = null;
            boolean accepted = true;
            List<Permit> acquiredConstraints = new ArrayList<>();
            // Permits are tried in the set's iteration order, stopping at the first refusal or
            // exception. For example, with A, B and C where B refuses, A is released again and C
            // is never tried.
            for (Permit c : constraints) {
                try {
                    if (accepted = c.tryAcquire()) {
                        acquiredConstraints.add(c);
                    } else {
                        break;
                    }
                } catch (Throwable t) {
                    log.error("Unable to acquire run permission for constraint " + c, t);
                    exception = t;
                    accepted = false;
                    break;
                }
            }

            // roll back the permits taken so far
            if (!accepted) {
                for (Permit c : acquiredConstraints) {
                    try {
                        c.release();
                    } catch (Throwable t) {
                        log.error("Unable to release run permission for constraint " + c, t);
                        exception = t;
                    }
                }
                // An exception from acquiring or rolling back is rethrown wrapped after the
                // rollback finishes; if several occur, the last one recorded is used.
                if (exception != null) {
                    throw new RuntimeException(exception);
                }
                return false;
            }
            return true;
        }

        @Override
        public void release() {
            Throwable exception = null;
            // Releases every permit even after one fails, then rethrows the last failure wrapped
            // in a RuntimeException.
            for (Permit c : constraints) {
                try {
                    c.release();
                } catch (Throwable t) {
                    log.error("unable to release constraint " + c, t);
                    exception = t;
                }
            }
            if (exception != null) {
                throw new RuntimeException(exception);
            }
        }
    }
}
