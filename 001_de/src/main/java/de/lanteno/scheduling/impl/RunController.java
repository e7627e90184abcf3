/*
 * Moves one run through its states, kept as single-bit flags in the AbstractQueuedSynchronizer
 * state, so each transition is a compare-and-set loop. enqueue turns NEW into WAITING and sets the
 * deadline, and execute turns WAITING into RUNNING and calls the job. complete, fail or cancel
 * then set a terminal state, store the value or failure, wake waiters through releaseShared and
 * have the owning run advance. pause and resume park a NEW or WAITING run and restore it. Waiters
 * block until the state is terminal and no runner thread is recorded.
 */
package de.lanteno.scheduling.impl;

import de.lanteno.progress.ProgressMonitor;
import de.lanteno.progress.ThrottledProgressMonitor;
import de.lanteno.scheduling.ResultCancellationException;
import de.lanteno.scheduling.ExecutionState;
import de.lanteno.scheduling.SchedulerHolder;
import de.lanteno.scheduling.Task;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;
import java.util.concurrent.locks.Lock;

/**
 * Run controller synchronizes run threads.
 *
 */
final class RunController extends AbstractQueuedSynchronizer {

    /**
     * Each state is a distinct bit, so isTerminal and isCancelled can test several states with one
     * mask. NEW is zero and matches no mask.
     */
    private static final int
        STATE_NEW = 0,
        STATE_WAITING = 1,
        STATE_RUNNING = 1 << 1,
        STATE_PAUSED = 1 << 2,
        STATE_CANCEL_REQUESTED = 1 << 3,
        STATE_CANCELLED = 1 << 4,
        STATE_FAILED = 1 << 5,
        STATE_FINISHED = 1 << 6,
        STATE_REMOVED = 1 << 7;

    private final ResultHolder resultHolder = new ResultHolder();
    /**
     * Holds the state a paused run returns to on resume, or -1 when the run is not paused.
     */
    private final AtomicInteger pausedState = new AtomicInteger(-1);
    final JobImpl task;
    final ScheduledRun owner;
    /**
     * Set by execute and cleared in tryReleaseShared. cancel reads it to interrupt the running
     * thread.
     */
    private volatile Thread runner;
    private volatile ProgressMonitor runContext;
    private Object value;
    private Throwable failure;

    public RunController(ScheduledRun owner, JobImpl task) {
        super();
        this.owner = owner;
        this.task = task;
    }

    public void enqueue() {
        // Only a NEW run is enqueued and any later call does nothing, so the deadline is set once.
        if (owner.state.compareAndSetState(STATE_NEW, STATE_WAITING)) {
            final Lock sharedLock = owner.lock;
            sharedLock.lock();
            try {
                final long now = System.currentTimeMillis();
                owner.runTimes.startedAt = now;

                final Task previousRun = owner.previous;
                // The delay comes from the job's schedule given the previous run. The deadline
                // uses the owner's nanosecond clock, while scheduledAt uses wall-clock
                // milliseconds. Example: now 10_000 ms and a delay of 2_000_000_000 ns give
                // scheduledAt 12_000.
                final long delay = task.getSchedule().nextDelay(previousRun);
                owner.deadline = owner.elapsedNanos() + delay;
                owner.runTimes.scheduledAt = now + TimeUnit.NANOSECONDS.toMillis(delay);
            } finally {
                sharedLock.unlock();
            }

            owner.notifyStateChange(ExecutionState.NEW, ExecutionState.WAITING);
        }
    }

    public boolean resume() {
        for (; ; ) {
            int s = getState();
            // Only a PAUSED run can resume; any other state returns false and changes nothing.
            if (s != STATE_PAUSED) {
                return false;
            }
            int p = pausedState.get();
            // The run returns to the state saved by pause, such as WAITING, and the saved value is
            // reset to -1.
            if (compareAndSetState(s, p)) {
                pausedState.compareAndSet(p, -1);
                owner.notifyStateChange(toPublicState(s), toPublicState(p));
                return true;
            }
        }
    }

    public boolean pause() {
        for (; ; ) {
            int s = getState();
            // Only a NEW or WAITING run can be paused. A running, already paused or terminal run
            // returns false.
            if (isTerminal(s) || s == STATE_RUNNING || s == STATE_PAUSED) {
                return false;
            } else {
                // The prior state is saved before the CAS, so a resume that sees PAUSED finds it.
                pausedState.set(s);
                if (compareAndSetState(s, STATE_PAUSED)) {
                    // While paused, this constraint makes the job's constraint check refuse to
                    // run.
                    task.addListener(new PauseConstraint(this));
                    owner.notifyStateChange(toPublicState(s), ExecutionState.PAUSED);
                    return true;
                }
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

    public ExecutionState currentState() {
        return toPublicState(getState());
    }

    /**
     * Each flag maps to one public state. Any other value, such as two bits combined, throws
     * IllegalStateException.
     */
    public ExecutionState toPublicState(int s) {
        switch (s) {
            case STATE_NEW:
                return ExecutionState.NEW;
            case STATE_WAITING:
                return ExecutionState.WAITING;
            case STATE_RUNNING:
                return ExecutionState.RUNNING;
            case STATE_PAUSED:
                return ExecutionState.PAUSED;
            case STATE_CANCEL_REQUESTED:
                return ExecutionState.CANCEL_REQUESTED;
            case STATE_CANCELLED:
                return ExecutionState.CANCELLED;
            case STATE_FAILED:
                return ExecutionState.FAILED;
            case STATE_FINISHED:
                return ExecutionState.FINISHED;
            case STATE_REMOVED:
                return ExecutionState.REMOVED;
            default:
                throw new IllegalStateException("unknown state");
        }
    }

    public Exception getFailure() {
        // Null stays null. A Throwable that is not an Exception, such as an Error, is wrapped in a
        // new Exception.
        return (null != failure && !(failure instanceof Exception))
            ? new Exception(failure)
            : (Exception) failure;
    }

    public Object awaitResultTimed(long nanosTimeout) {
        try {
            owner.log.trace("in get: {} ({})", owner, Thread.currentThread());
            // Succeeds once tryAcquireShared sees a ready run, or returns false when the
            // nanosecond timeout runs out.
            if (tryAcquireSharedNanos(0, nanosTimeout)) {
                // Both cancelled states throw a TaskTimeoutException that carries the result
                // holder, which may hold a partial value stored by complete.
                if (getState() == RunController.STATE_CANCEL_REQUESTED) {
                    throw new TaskTimeoutException("operation cancelled", resultHolder);
                } else if (getState() == RunController.STATE_CANCELLED) {
                    throw new TaskTimeoutException("operation cancelled", resultHolder);
                } else if (failure != null) {
                    throw new ExecutionException(failure);
                } else {
                    return value;
                }
            } else {
                throw new TimeoutException();
            }
        } catch (Throwable e) {
            // rethrow throws the exception as it is, so checked TimeoutException,
            // ExecutionException and InterruptedException reach the caller undeclared.
            rethrow(e);
        }
        return value;
    }

    public Object awaitResult()
        throws
        InterruptedException,
        ExecutionException {

        // Blocks until the run is terminal and no runner is recorded. cancel clears the runner, so
        // cancelling a running run wakes waiters at once while it is still CANCEL_REQUESTED.
        acquireSharedInterruptibly(0);
        if (getState() == RunController.STATE_CANCEL_REQUESTED) {
            throw new TaskTimeoutException("operation cancelled", resultHolder);
        } else if (getState() == RunController.STATE_CANCELLED) {
            throw new TaskTimeoutException("operation cancelled", resultHolder);
        } else if (failure != null) {
            throw new ExecutionException(failure);
        } else {
            return value;
        }
    }

    @SuppressWarnings({"ThrowableResultOfMethodCallIgnored"})
    public void execute() {
        owner.log.debug("Running {}", this);

        // A run that is not WAITING is skipped, for example one that is paused, cancelled or
        // already started.
        if (!compareAndSetState(STATE_WAITING, STATE_RUNNING)) {
            return;
        }

        owner.notifyStateChange(ExecutionState.WAITING, ExecutionState.RUNNING);
        try {
            // Recorded so that cancel(true) can interrupt this thread.
            runner = Thread.currentThread();
            owner.runTimes.finishedAt = System.currentTimeMillis();
            // Periodic jobs get a throttled wrapper around a null monitor. Other jobs get the
            // monitor the scheduler keeps for this run.
            runContext = task.isPeriodic()
                ? ThrottledProgressMonitor.wrap((ProgressMonitor) null)
                : SchedulerHolder.getInstance().forFuture(owner.self);
            complete(task.call(runContext));
        } catch (ResultCancellationException e) {
            owner.log.debug("Cancellation exception caught in {}: {}", this, e);
            // A cancelled job may return a partial value. It is stored through complete, which
            // turns CANCEL_REQUESTED into CANCELLED.
            try {
                complete(e.getValue());
            } catch (InterruptedException e1) {
                owner.log.warn(String.format("Interrupted while retrieving partial result", task), e1);
                // The interrupt flag is restored, so the thread still sees the interruption after
                // the run completes with null.
                Thread.currentThread().interrupt();
                complete(null);
            }
        } catch (CancellationException ee) {
            owner.log.debug("Cancellation exception caught in {}: {}", this, ee);
            complete(null);
        } catch (final Throwable ex) {
            owner.log.warn(String.format("Exception while executing background task '%s'", task), ex);
            fail(ex);
        } finally {
            if (null != runContext) {
                // The monitor is closed whatever the outcome, failure included.
                runContext.done();
            }
        }
    }

    private void fail(final Throwable ex) {
        int s;
        do {
            s = getState();
            // A run already in a terminal state, CANCEL_REQUESTED included, keeps that state and
            // nothing is recorded.
            if (isTerminal(s)) {
                return;
            }
        } while (!compareAndSetState(s, STATE_FAILED));
        // Failure and value are written before releaseShared, so the waiters it wakes can read
        // them.
        failure = ex;
        value = null;
        resultHolder.setResult(null);
        releaseShared(0);
        owner.notifyStateChange(toPublicState(s), ExecutionState.FAILED);
        owner.advance();
    }

    private void complete(final Object v) {
        int s;
        do {
            s = getState();

            // A run cancelled while running ends here: it becomes CANCELLED and keeps the partial
            // value v, which may be null.
            if ((s == RunController.STATE_CANCEL_REQUESTED) &&
                compareAndSetState(s, RunController.STATE_CANCELLED)) {

                value = v;
                resultHolder.setResult(v);
                releaseShared(0);
                owner.notifyStateChange(toPublicState(s), ExecutionState.CANCELLED);
                owner.advance();
                return;
            } else if (s == RunController.STATE_CANCELLED) {
                value = v;
                resultHolder.setResult(v);
                releaseShared(0);
                owner.advance();
                return;
            }

            // A FINISHED, FAILED or REMOVED run ignores the late result.
            if (isTerminal(s)) {
                return;
            }
        } while (!compareAndSetState(s, STATE_FINISHED));
        value = v;
        resultHolder.setResult(v);
        releaseShared(0);
        owner.notifyStateChange(toPublicState(s), ExecutionState.FINISHED);
        owner.advance();
    }

    boolean isCancelled() {
        // True for both CANCEL_REQUESTED and CANCELLED.
        return (getState() & (STATE_CANCEL_REQUESTED | STATE_CANCELLED)) != 0;
    }

    private boolean isTerminal(int state) {
        return ((state & (STATE_CANCEL_REQUESTED | STATE_CANCELLED | STATE_FAILED | STATE_FINISHED | STATE_REMOVED)) != 0);
    }

    boolean isReady() {
        // A run is ready only once it is terminal and releaseShared has cleared the runner.
        return isTerminal(getState()) && runner == null;
    }

    /**
     * A RUNNING run is refused unless interruption is allowed, and a terminal run is refused and
     * keeps its value. A RUNNING run moves to CANCEL_REQUESTED and finishes through complete;
     * any other moves straight to CANCELLED. Only a WAITING run advances here.
     */
    boolean cancel(boolean mayInterruptIfRunning) {
        // if cancelled, the run will be cancelled by the runner checking the state flag
        int s, x;
        do {
            s = getState();
            if (s == RunController.STATE_RUNNING && !mayInterruptIfRunning) {
                return false;
            } else if (isTerminal(s)) {
                return false;
            }
            // A running run gets CANCEL_REQUESTED so its thread can finish through complete. A
            // NEW, WAITING or PAUSED run becomes CANCELLED at once.
            x = s == RunController.STATE_RUNNING
                ? RunController.STATE_CANCEL_REQUESTED
                : RunController.STATE_CANCELLED;
        } while (!compareAndSetState(s, x));
        if (mayInterruptIfRunning) {
            // The runner is null if execute has not started yet, and then no interrupt is sent.
            final Thread r = runner;
            if (r != null) {
                owner.log.debug("Interrupting runner thread {}", r);
                r.interrupt();
            }
        }
        // Wakes waiters and clears the runner, which makes isReady true even while the state is
        // CANCEL_REQUESTED.
        releaseShared(0);
        owner.notifyStateChange(toPublicState(s), toPublicState(x));
        owner.runTimes.pausedAt = System.currentTimeMillis();

        if (s == RunController.STATE_WAITING) {
            owner.advance();
        }
        return true;
    }

    protected int tryAcquireShared(int ignore) {
        // The argument is ignored. Returning 1 lets each queued shared waiter proceed in turn, and
        // -1 parks the caller.
        return isReady() ? 1 : -1;
    }

    protected boolean tryReleaseShared(int ignore) {
        // Always returns true, so the synchronizer wakes waiters to recheck tryAcquireShared.
        runner = null;
        return true;
    }

    public String toString() {
        return task != null ? task.toString() : "unknown<" + toPublicState(getState()) + ">";
    }

    /**
     * T is inferred as RuntimeException at the call site, so any Throwable is thrown without being
     * wrapped or declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
