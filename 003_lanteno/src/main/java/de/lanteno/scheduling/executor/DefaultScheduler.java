/*
 * Runs submitted work on a ThreadPoolExecutor whose work queue holds jobs until their delay has
 * expired and their permit can be acquired. submitTask wraps plain work into a ManagedTask through
 * JobBuilder. schedule then attaches the matching constraint permits and the listener adapters,
 * records the task and its group, reschedules it and offers its job straight to the queue. All
 * task, future and state bookkeeping is guarded by one lock. The state starts as STOPPED, and
 * workers park in beforeExecute until isRunning moves it to STARTED. shutdown or getFutures moves
 * it to SHUTDOWN, and the executor's terminated hook moves it to TERMINATED.
 */
package de.lanteno.scheduling.executor;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import de.lanteno.base.EmptyChecks;
import de.lanteno.collect.IterableUtils;
import de.lanteno.progress.ContextualCallable;
import de.lanteno.scheduling.Configurer;
import de.lanteno.scheduling.Permit;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.scheduling.SchedulerListener;
import de.lanteno.scheduling.Task;
import de.lanteno.scheduling.TaskFilter;
import de.lanteno.scheduling.TaskFuture;
import de.lanteno.scheduling.TaskFuture.TaskFutureState;
import de.lanteno.scheduling.TaskGroup;
import de.lanteno.scheduling.TaskState;
import de.lanteno.scheduling.StateListener;
import de.lanteno.scheduling.SchedulerListener.SchedulerState;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultScheduler implements Scheduler {

    /**
     * Delegates thread creation to the default factory and renames each thread with a counter
     * starting at 1, so a scheduler's first worker is "SchedulerThread - #1". Each scheduler
     * builds its own factory, so numbering restarts per scheduler.
     */
    public static class NamedThreadFactory implements ThreadFactory {
        AtomicInteger counter = new AtomicInteger(1);
        ThreadFactory delegate = Executors.defaultThreadFactory();

        @Override
        public Thread newThread(Runnable r) {
            final Thread result = delegate.newThread(r);
            result.setName("SchedulerThread - #" + counter.getAndIncrement());
            return result;
        }

    }

    /**
     * Raw BlockingQueue split into two parts: delayed, a DelayQueue that yields a job only once
     * its delay has expired, and ready, a FIFO of due jobs whose tryAcquire returned false. count
     * is the total across both parts and is kept by enqueue, pollTask, drainTo and the iterator's
     * remove. offerLock guards inserts, and takeLock guards removal and the notEmpty condition.
     */
    private static class DelayedTaskQueue extends AbstractQueue implements
            BlockingQueue {

        /**
         * Set when jobs in the ready queue should be retried on the next poll.
         */
        AtomicBoolean starving = new AtomicBoolean(false);

        private final DelayQueue<ScheduledJob<?>> delayed = new DelayQueue<ScheduledJob<?>>();
        /**
         * Not ordered by delay: jobs are appended in the order they failed to acquire, and
         * pollTask rotates through them.
         */
        private Queue<ScheduledJob<?>> ready = new ConcurrentLinkedQueue<ScheduledJob<?>>();
        private Lock takeLock = new ReentrantLock();
        private Condition notEmpty = takeLock.newCondition();

        private Lock offerLock = new ReentrantLock();

        @Override
        public int size() {
            // size reports the counter, so jobs in both parts count. The inherited isEmpty is
            // size() == 0, which makes the executor treat blocked ready jobs as pending work.
            return count.get();
        }

        private AtomicInteger count = new AtomicInteger(0);

        @Override
        public Iterator<Runnable> iterator() {
            // Both locks are held only while the iterator is built, and each iterator call takes
            // them again. Ready jobs are returned before delayed ones. lastIt remembers which part
            // the last next came from, so that remove deletes from that part and lowers count.
            lockAll();
            try {
                return new Iterator() {

                    private Iterator<ScheduledJob<?>> delayedIt = delayed
                            .iterator();
                    private Iterator<ScheduledJob<?>> readyIt = ready.iterator();
                    private Iterator<ScheduledJob<?>> lastIt = readyIt;

                    @Override
                    public boolean hasNext() {
                        lockAll();
                        try {
                            return readyIt.hasNext() || delayedIt.hasNext();
                        } finally {
                            unlockAll();
                        }
                    }

                    public Runnable nextTask() {
                        lockAll();
                        try {
                            lastIt = readyIt.hasNext() ? readyIt : delayedIt;
                            return lastIt.next();
                        } finally {
                            unlockAll();
                        }
                    }

                    public void remove() {
                        lockAll();
                        try {
                            if (lastIt == readyIt) {
                                readyIt.remove();
                            } else {
                                delayedIt.remove();
                            }
                            count.decrementAndGet();
                        } finally {
                            unlockAll();
                        }
                    }

                    @Override
                    public Object next() {
                        return nextTask();
                    }
                };
            } finally {
                unlockAll();
            }
        }

        @Override
        public int drainTo(Collection c) {
            lockAll();
            try {
                final int result = ready.size();
                c.addAll(ready);
                ready.clear();
                final int drained = delayed.drainTo(c) + result;
                count.addAndGet(-drained);
                return drained;
            } finally {
                unlockAll();
            }
        }

        /**
         * Releases in the reverse of lockAll's order.
         */
        private void unlockAll() {
            takeLock.unlock();
            offerLock.unlock();
        }

        /**
         * Every path that holds both locks takes offerLock first and takeLock second. enqueue
         * releases offerLock before signalNotEmpty takes takeLock, so no thread ever holds
         * takeLock while waiting for offerLock.
         */
        private void lockAll() {
            offerLock.lock();
            takeLock.lock();
        }

        @Override
        public int drainTo(Collection c, int maxElements) {
            lockAll();
            try {
                int result = Math.min(ready.size(), maxElements);
                final List<ScheduledJob> asList = Arrays.asList(ready
                        .toArray(new ScheduledJob[] {}));
                final List<ScheduledJob> subList = asList.subList(0, result);
                c.addAll(subList);
                ready.removeAll(subList);
                result += delayed.drainTo(c, maxElements - result);
                count.addAndGet(-result);
                return result;
            } finally {
                unlockAll();
            }
        }

        /**
         * Every job enters delayed first, even when its delay is already zero, so it reaches ready
         * only after failing tryAcquire in pollTask. The cast rejects anything that is not a
         * ScheduledJob with ClassCastException. c is the count before the increment, and the
         * method always returns true.
         */
        public boolean enqueue(Runnable job) {
            final Lock lock = offerLock;

            int c = -1;
            lock.lock();
            try {
                delayed.offer((ScheduledJob<?>) job);
                c = count.getAndIncrement();
            } finally {
                lock.unlock();
            }

            // The move from empty to one job signals, as does a job that becomes the new head of
            // delayed, so a taker waiting on a later head rechecks. Further takers are woken in a
            // chain by pollTask when more jobs remain.
            if (c == 0 || delayed.peek() == job)
                signalNotEmpty();
            return true;
        }

        /**
         * Signals a waiting take. Called only from put/offer (which do not
         * otherwise lock takeLock).
         */
        private void signalNotEmpty() {
            // Condition.signal requires holding the lock the condition was created from, so
            // takeLock is taken here only for the signal.
            final Lock lock = takeLock;
            lock.lock();
            try {
                notEmpty.signal();
            } finally {
                lock.unlock();
            }
        }

        /**
         * The queue is unbounded, so an insert never waits and the timeout is ignored.
         */
        public boolean enqueueWithTimeout(Runnable job, long timeout,
                TimeUnit unit) {
            return enqueue(job);
        }

        /**
         * Loops until pollTask yields a job or the nanosecond budget is spent. With delayed empty,
         * it waits on notEmpty for the rest of the budget. Otherwise it waits the shorter of the
         * head's remaining delay and the budget, and a head that is already due retries at once.
         * For example, with a head due in 50 ms and a 200 ms timeout, it waits about 50 ms and
         * then polls again.
         */
        public Runnable pollWithTimeout(long timeout, TimeUnit unit)
                throws InterruptedException {
            long nanos = unit.toNanos(timeout);
            final Lock takeLock = this.takeLock;
            takeLock.lock();
            try {
                for (;;) {
                    Runnable x = pollTask();
                    if (x != null)
                        return x;
                    else {
                        ScheduledJob<?> peek = delayed.peek();
                        if (peek == null) {
                            if (nanos <= 0)
                                return null;
                            else
                                nanos = notEmpty.awaitNanos(nanos);
                        } else {
                            long remaing = peek.getDelay(TimeUnit.NANOSECONDS);
                            if (remaing > 0) {
                                if (nanos <= 0)
                                    return null;
                                long awaitTime = remaing > nanos ? nanos
                                        : remaing;
                                long timeLeft = notEmpty.awaitNanos(awaitTime);
                                // awaitNanos returns an estimate of the time left, so the time
                                // actually spent is awaitTime minus timeLeft. For example,
                                // awaiting 50 ms and returning with 10 ms left charges 40 ms to
                                // the budget.
                                long awaitedNanos = awaitTime - timeLeft;
                                nanos -= awaitedNanos;
                            }
                        }
                    }
                }
            } finally {
                takeLock.unlock();
            }

        }

        /**
         * Inserts the specified element into this queue; never blocks, as the
         * queue is not capacity constrained.
         * 
         * @param e
         *            the element to add
         * @throws ClassCastException
         *             if the specified element is not a scheduled job
         * @throws NullPointerException
         *             if the specified element is null
         */
        public void putTask(Runnable e) {
            // The queue is unbounded, so this never blocks.
            enqueue(e);
            
        }

        /**
         * Returns {@code Integer.MAX_VALUE} because this queue is not capacity
         * constrained.
         * 
         * @return {@code Integer.MAX_VALUE}
         */
        @Override
        public int remainingCapacity() {
            return Integer.MAX_VALUE;
        }

        /**
         * Blocks until pollTask yields a job. If delayed is empty but ready holds blocked jobs, it
         * sets starving and waits at most 300 ms, so those jobs are retried without any signal. If
         * both parts are empty, it waits for enqueue's signal. If ready jobs exist and the delayed
         * head is due within 2 s, the wait is cut to 300 ms. For example, a head due in 1 s gives
         * a 300 ms wait, while a head due in 5 s gives the full 5 s.
         */
        public Runnable takeTask() throws InterruptedException {

            Runnable result = null;
            Lock lock = takeLock;
            lock.lockInterruptibly();
            try {
                for (;;) {
                    result = pollTask();
                    if (result != null)
                        return result;
                    else {
                        ScheduledJob<?> peek = delayed.peek();
                        if (peek == null) {
                            if (ready.peek() != null) {
                                starving.set(true);
                                notEmpty.awaitNanos(TimeUnit.MILLISECONDS.toNanos(300));
                            } else{
                                notEmpty.await();
                            }
                        } else {
                            long delay = peek.getDelay(TimeUnit.NANOSECONDS);
                            if (ready.peek() != null && TimeUnit.SECONDS.toNanos(2) > delay) {
                                starving.set(true);
                                delay = TimeUnit.MILLISECONDS.toNanos(300);
                            }
                            if (delay > 0)
                                notEmpty.awaitNanos(delay);
                        }
                    }
                }
            } finally {
                takeLock.unlock();
            }

        }

        private void addReady(ScheduledJob<?> tryAcquire) {
            ready.add(tryAcquire);
        }

        /**
         * Prefers the ready head. A delayed head returned here may not be due yet, so a peeked job
         * is not necessarily one pollTask would return.
         */
        public Runnable peekTask() {
            final Lock takeLock = this.takeLock;
            takeLock.lock();
            try {
                if (!ready.isEmpty()) {
                    return ready.peek();
                }
                return delayed.peek();
            } finally {
                takeLock.unlock();
            }
        }

        /**
         * Retries the ready jobs first when starving, otherwise takes expired
         * delayed jobs; jobs that cannot acquire their permit are moved to the
         * ready queue.
         */
        public Runnable pollTask() {
            // An empty queue returns at once without locking. The starving pass runs without
            // takeLock, visits each ready job at most once through the size bound, and sends jobs
            // that fail tryAcquire back to the tail.
            final Lock takeLock = this.takeLock;
            final AtomicInteger count = this.count;
            if (count.get() == 0)
                return null;
            
            int c = -1;
            ScheduledJob<?> result = null;
            if (starving.getAndSet(false)) {
                int size = ready.size();
                ScheduledJob<?> firstResult = null;
                for (int i = 0; i < size; i++) {
                    result = ready.poll();
                    if (firstResult == result)
                        break;
                    if (firstResult == null)
                        firstResult = result;
                    if (!result.tryAcquire()) {
                        ready.offer(result);
                        result = null;
                        continue;
                    } else {
                        // A successful retry sets starving again, so the next poll also tries the
                        // remaining ready jobs before the delayed ones.
                        starving.set(true);
                        break;
                    }

                }
            }
            takeLock.lock();
            try {
                if (result == null) {
                    // Drains expired delayed jobs until one acquires its permit or none are due.
                    // Each job that fails moves to ready, so a later starving pass can retry it.
                    while (null != (result = delayed.poll())
                            && !result.tryAcquire()) {
                        addReady(result);
                    }
                }
                if (result != null) {
                    // c is the count before removal. If more than one job was queued, another
                    // waiting taker is signalled, passing the wake-up along a chain. For example,
                    // taking a job when count is 3 signals once.
                    c = count.getAndDecrement();
                    if (c > 1)
                        notEmpty.signal();
                }
            } finally {
                takeLock.unlock();
            }
            return result;
        }

        /**
         * The raw BlockingQueue methods map onto the typed ones above. Inserts are cast to
         * Runnable here and then to ScheduledJob in enqueue.
         */
        @Override
        public Object peek() {
            return peekTask();
        }

        @Override
        public Object poll() {
            return pollTask();
        }

        @Override
        public boolean offer(Object e) {
            return enqueue((Runnable) e);
        }

        @Override
        public Object poll(long timeout, TimeUnit unit)
                throws InterruptedException {
            return pollWithTimeout(timeout, unit);
        }

        @Override
        public Object take() throws InterruptedException {
            return takeTask();
        }

        @Override
        public boolean offer(Object e, long timeout, TimeUnit unit) {
            return enqueueWithTimeout((Runnable) e, timeout, unit);
        }

        @Override
        public void put(Object e) {
            putTask((Runnable) e);
        }

    }

    private final Logger log = LoggerFactory.getLogger(getClass().getName());
    /**
     * Guarded by lock; schedule adds each managed task here.
     */
    private final Set<Task<?>> tasks = new HashSet<Task<?>>();
    private final Set<TaskGroup> groups = new CopyOnWriteArraySet<TaskGroup>();
    /**
     * Guarded by lock: submitTask adds each queued job, and afterExecute removes it once it has
     * run.
     */
    private final Set<TaskFuture<?>> futures = new HashSet<TaskFuture<?>>();
    private final CopyOnWriteArrayList<SchedulerListener> listeners = new CopyOnWriteArrayList<SchedulerListener>();
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition resumed = lock.newCondition();
    private final Condition terminatedCond = lock.newCondition();
    /**
     * Maps a task predicate to a permit. schedule attaches each matching permit to new tasks, and
     * addConstraint attaches it to tasks already recorded.
     */
    private final Map<Predicate<Task<?>>, Permit> constraints = new ConcurrentHashMap<Predicate<Task<?>>, Permit>();
    private final ThreadPoolExecutor executor;

    /**
     * Read and written only under lock, through getState and transition.
     */
    private SchedulerState state = SchedulerState.STOPPED;

    public DefaultScheduler(final int corePoolSize, final int maxPoolSize,
            final long keepAliveTime, final TimeUnit unit) {
        super();

        // The custom queue makes the executor's workers obtain jobs only through pollTask, so
        // delay and permit rules apply to every job.
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
                keepAliveTime, unit, new DelayedTaskQueue(),
                newThreadFactory()) {

            @Override
            protected void beforeExecute(final Thread t, final Runnable r) {
                final Lock lock = DefaultScheduler.this.lock;
                lock.lock();
                log.trace("Before execute of {}", r);
                try {
                    while (isStopping()) {
                        resumed.await();
                    }
                    log.trace("leaving before execute of {}", r);
                } catch (final InterruptedException cancel) {
                    t.interrupt();
                } finally {
                    lock.unlock();
                }
                super.beforeExecute(t, r);
            }

            @Override
            protected void afterExecute(final Runnable r, final Throwable t) {
                super.afterExecute(r, t);
                if (r instanceof ScheduledJob<?>) {
                    ((ScheduledJob<?>) r).afterRun();
                    BlockingQueue queue = getQueue();
                    if (queue instanceof DelayedTaskQueue)
                        ((DelayedTaskQueue) queue).starving.set(true);
                }
                final Lock lock = DefaultScheduler.this.lock;
                lock.lock();
                try {
                    futures.remove(r);
                } finally {
                    lock.unlock();
                }
            }

            // Moves STARTED or STOPPED to SHUTDOWN first, then SHUTDOWN to TERMINATED.
            // awaitTermination waiters are woken to recheck.
            @Override
            protected void terminated() {
                final Lock lock = DefaultScheduler.this.lock;
                lock.lock();
                try {
                    transitionToShutdown();
                    transition(SchedulerState.SHUTDOWN,
                            SchedulerState.TERMINATED);
                    terminatedCond.signalAll();
                } finally {
                    lock.unlock();
                }
            }

        };
        // With core threads allowed to time out, every worker fetches work through poll with the
        // keep-alive time, which ends in pollWithTimeout, and idle workers exit when it returns
        // null.
        executor.allowCoreThreadTimeOut(true);
    }

    private static ThreadFactory newThreadFactory() {
        return new NamedThreadFactory();
    }

    @Override
    public boolean addListener(final SchedulerListener listener) {
        return listeners.add(listener);
    }

    @Override
    public Configurer<Void> schedule(final Runnable task) {
        // Returns a JobBuilder bound to this scheduler. The submit methods below call its get and
        // pass the result to submitTask.
        return new JobBuilder(task, this);
    }

    @Override
    public <V> Configurer<V> scheduleWithResult(final Runnable task,
            final V result) {
        return new JobBuilder<V>(task, result, this);
    }

    @Override
    public <V> Configurer<V> scheduleCallable(final Callable<V> task) {
        return new JobBuilder<V>(task, this);
    }

    @Override
    public <V> Configurer<V> scheduleTask(final ContextualCallable<V> task) {
        return new JobBuilder<V>(task, this);
    }

    @Override
    public Collection<TaskGroup> getGroups() {
        return new HashSet<TaskGroup>(groups);
    }

    @Override
    public Collection<TaskGroup> filterGroups(final Predicate<TaskGroup> filter) {
        final Iterable<TaskGroup> filteredIterable = Iterables.filter(groups,
                filter);
        final Set<TaskGroup> result = new HashSet<TaskGroup>();
        for (final TaskGroup group : filteredIterable) {
            result.add(group);
        }
        return result;
    }

    @Override
    public Collection<Task<?>> getTasks() {
        final Lock lock = this.lock;
        lock.lock();
        try {
            return new HashSet<Task<?>>(tasks);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Collection<Task<?>> filterTasks(final Predicate<Task<?>> filter) {
        final Lock lock = this.lock;
        lock.lock();
        try {
            final Iterable<Task<?>> filteredIterable = Iterables.filter(tasks,
                    filter);
            final Set<Task<?>> result = new HashSet<Task<?>>();
            for (final Task<?> task : filteredIterable) {
                result.add(task);
            }
            return result;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Collection<TaskFuture<?>> getAllFutures() {
        final Lock lock = this.lock;
        lock.lock();
        try {
            // A TreeSet orders futures by compareTo, which every ScheduledJob has as a Delayed.
            // Two futures that compare as 0 appear only once.
            return new TreeSet(futures);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Collection<TaskFuture<?>> filterFutures(
            final Predicate<TaskFuture<?>> filter) {
        final Lock lock = this.lock;
        lock.lock();
        try {
            final Iterable<TaskFuture<?>> filteredIterable = Iterables.filter(
                    futures, filter);
            final TreeSet<TaskFuture<?>> result = new TreeSet<TaskFuture<?>>();
            for (final TaskFuture<?> future : filteredIterable) {
                result.add(future);
            }
            return result;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean removeListener(final SchedulerListener listener) {
        return listeners.remove(listener);
    }

    @Override
    public <V> TaskFuture<V> submit(final Callable<V> task) {
        // The built callable is passed on as a ContextualCallable, and submitTask needs it to be a
        // ManagedTask.
        return submitTask((ContextualCallable) this.<V> scheduleCallable(task).get());
    }

    @Override
    public TaskFuture<Void> submitRunnable(final Runnable task) {
        return submitTask((ContextualCallable) this.schedule(task).get());
    }

    @Override
    public <V> TaskFuture<V> submitRunnableWithResult(final Runnable task,
            final V result) {
        return submitTask((ContextualCallable) this.<V> scheduleWithResult(task, result).get());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> TaskFuture<V> submitTask(final ContextualCallable<V> task) {
        // A ManagedTask is used as it is; any other callable is first wrapped through
        // scheduleTask. The result must be a ManagedTask for the cast below, and a SHUTDOWN state
        // rejects the submission under lock.
        ContextualCallable<V> callable = task instanceof ManagedTask<?>
                ? task
                : (ContextualCallable) this.<V> scheduleTask(task).get();
        final Lock lock = this.lock;
        lock.lock();
        ManagedTask<V> scheduled = (ManagedTask<V>) callable;
        try {
            if (getState() == SchedulerState.SHUTDOWN) {
                throw new RejectedExecutionException(
                        "Scheduler already shutdown");
            }
            return schedule(scheduled, callable);
        } finally {
            lock.unlock();
        }
    }

    private <V> TaskFuture<V> schedule(final ManagedTask<V> task,
            final ContextualCallable<V> callable) {
        // The constructor keeps the executor's default rejection handler, which throws
        // RejectedExecutionException, so with that handler this branch ends in the exception
        // rather than returning the job.
        if (executor.isShutdown()) {
            log.warn("Rejecting task after shutdown: " + task);
            @SuppressWarnings("unchecked")
            final ScheduledJob<V> runnableFuture = (ScheduledJob<V>) task
                    .getJob();
            executor.getRejectedExecutionHandler()
                    .rejectedExecution(runnableFuture, executor);
            return runnableFuture;
        }
        // scheduling

        for (final Predicate<Task<?>> filter : constraints.keySet()) {
            if (filter.apply(task)) {
                final Permit permit = constraints.get(filter);
                task.addPermit(permit);
            }
        }
        // One adapter per listener registered at this moment forwards task events with the task
        // attached. A listener added later is not wired to tasks scheduled before it.
        for (final SchedulerListener listener : listeners) {
            task.addListener(new StateListener<V>() {

                @Override
                public void onTaskStateChanged(TaskState from, TaskState to) {
                    listener.onTaskStateChanged(task, from, to);

                }

                @Override
                public void onFutureStateChanged(TaskFuture<V> future,
                        TaskFutureState from, TaskFutureState to) {
                    listener.onFutureStateChanged(future, from, to);

                }
            });
        }
        // The task is recorded and joined to its group before reschedule and before its job is
        // queued, so a job that starts quickly already belongs to a known task. getGroup creates
        // JobGroup instances, which the cast relies on.
        tasks.add(task);
        final JobGroup jobGroup = (JobGroup) task.getGroup();
        if (jobGroup != null) {
            jobGroup.addJob(task);
        }
        task.reschedule();
        @SuppressWarnings("unchecked")
        final ScheduledJob<V> run = (ScheduledJob<V>) task.getJob();
        // The lock is reentrant, so this call takes it again safely while submitTask already holds
        // it.
        submitTask(run);
        return run;

    }

    /**
     * Queues a job directly: it rejects after executor shutdown, records the future, may start a
     * core thread, calls prepare and then offers the job. Offering to the queue bypasses the
     * executor's execute, which would normally start workers, so core threads are started here.
     */
    public void submitTask(ScheduledJob<?> run) {
        final Lock lock = this.lock;
        lock.lock();
        try {
            if (executor.isShutdown()) {
                log.warn("Rejecting task after shutdown: {}", run);
                executor.getRejectedExecutionHandler().rejectedExecution(run,
                        executor);
                return;
            }
            log.trace("adding run {}", run);
            futures.add(run);
            // For example, with a core size of 2 and no threads, the first two submissions each
            // start one thread.
            if (executor.getPoolSize() < executor.getCorePoolSize()) {
                executor.prestartCoreThread();
            }
            run.prepare();
            log.trace("adding to queue {}", run);

            executor.getQueue().offer(run);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void shutdown() {
        // The executor's shutdown runs jobs already queued and refuses new ones. The state then
        // moves to SHUTDOWN, and the executor's terminated hook later moves it to TERMINATED.
        executor.shutdown();
        final Lock lock = this.lock;
        lock.lock();
        try {
            if (executor.isShutdown()) {
                transitionToShutdown();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reaches SHUTDOWN from STARTED or STOPPED. From SHUTDOWN or TERMINATED, nothing changes.
     * Workers parked in beforeExecute are woken, as they no longer wait for a resume.
     */
    private void transitionToShutdown() {
        if (!transition(SchedulerState.STARTED, SchedulerState.SHUTDOWN)) {
            transition(SchedulerState.STOPPED, SchedulerState.SHUTDOWN);
        }
        resumed.signalAll();
    }

    @Override
    public boolean isEmpty() {
        boolean result = false;
        final Lock lock = this.lock;
        lock.lock();
        try {
            // Moves STARTED to STOPPED and reports whether it did. Workers then finish their
            // current job and park in beforeExecute before the next one.
            return transition(SchedulerState.STARTED, SchedulerState.STOPPED);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isRunning() {
        boolean result = false;
        final Lock lock = this.lock;
        lock.lock();
        try {
            // Moves STOPPED to STARTED and reports whether it did. The signal wakes workers parked
            // in beforeExecute, which recheck the state.
            result = transition(SchedulerState.STOPPED, SchedulerState.STARTED);
            resumed.signalAll();
        } finally {
            lock.unlock();
        }
        return result;
    }

    @Override
    public void addConstraint(final Permit permit) {
        // A permit that is also a TaskFilter acts as its own predicate. Any other permit applies
        // to every task.
        if (permit instanceof TaskFilter) {
            final TaskFilter filter = (TaskFilter) permit;
            addConstraint(filter, permit);
        } else {
            addConstraint(new Predicate<Task<?>>() {
                @Override
                public boolean apply(final Task<?> task) {
                    return true;
                }
            }, permit);
        }
    }

    private void addConstraint(final Predicate<Task<?>> taskFilter,
            final Permit permit) {
        Preconditions.checkNotNull(taskFilter, "no predicate given");
        Preconditions.checkNotNull(permit, "no constraint");
        final Lock lock = this.lock;
        lock.lock();
        try {
            // Applies to tasks already known as well as future ones. The map is keyed by
            // predicate; each unfiltered permit has its own always-true predicate.
            constraints.put(taskFilter, permit);
            for (final Task<?> task : tasks) {
                if (taskFilter.apply(task)) {
                    task.addPermit(permit);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Set<Permit> getPermits() {
        // Returns a copy, so later constraint changes do not affect the returned set.
        return new HashSet<Permit>(constraints.values());
    }

    @Override
    public void removePermit(final Permit permit) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public SchedulerState getState() {
        final Lock lock = this.lock;
        lock.lock();
        try {
            return state;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isReady() {
        return getState() == SchedulerState.STARTED;
    }

    @Override
    public boolean isStopping() {
        return getState() == SchedulerState.STOPPED;
    }

    @Override
    public String toString() {
        // getTaskCount is the executor's approximate count of jobs ever scheduled, so finished
        // jobs are included.
        return "<Scheduler:" + getState() + ", waiting "
                + executor.getTaskCount() + ">";
    }

    /**
     * Compare-and-set on state: it changes nothing and returns false unless the current state
     * equals expected. Every caller holds lock, so listeners are notified before and after the
     * change while that lock is held.
     */
    private boolean transition(final SchedulerState expected,
            final SchedulerState target) {
        if (log.isTraceEnabled()) {
            log.trace("aquired lock for state");
            log.trace("State switch(" + state + "):" + expected + "<->"
                    + target);
        }
        if (expected != state) {
            return false;
        }
        SchedulerState oldState = state;
        fireStateAboutToChange(oldState, target);
        state = target;
        fireStateChanged(oldState, state);
        if (log.isTraceEnabled()) {
            log.trace("State switched(" + state + "):" + expected + "<->"
                    + target);
        }
        return true;
    }

    private void fireStateChanged(final SchedulerState oldState,
            final SchedulerState newState) {
        log.trace("fireStateChanged: {} <-> {}", oldState, newState);
        for (final SchedulerListener listener : listeners) {
            listener.onSchedulerStateChangedAfter(oldState, newState);
        }
    }

    private void fireStateAboutToChange(final SchedulerState oldState,
            final SchedulerState newState) {
        log.trace("fireStateAboutToChange: {} -> {}", oldState, newState);
        for (final SchedulerListener listener : listeners) {
            listener.onSchedulerStateChanged(oldState, newState);
        }
    }

    @Override
    public boolean isShutdown() {
        return getState() == SchedulerState.SHUTDOWN;
    }

    @Override
    public Iterable<TaskFuture<?>> getFutures() {
        // Under lock, so no submitTask can add jobs while this runs. Each round takes a fresh
        // iterator and removes the first queued job, and a ConcurrentModificationException just
        // starts another round. queue.remove goes through the iterator's remove, which lowers the
        // count that isEmpty reads.
        final Lock lock = this.lock;
        lock.lock();
        final List<Runnable> jobs = new ArrayList<Runnable>();
        try {
            final BlockingQueue<Runnable> queue = executor.getQueue();
            while (!queue.isEmpty()) {
                Iterator<Runnable> it = queue.iterator();
                try {
                    if (it.hasNext()) {
                        final Runnable next = it.next();
                        if (queue.remove(next)) {
                            jobs.add(next);
                        }
                    }
                } catch (ConcurrentModificationException ignored) {
                    // retried by the enclosing loop
                }
            }
            // Iterables.transform is lazy, so copying into a throwaway list is what makes
            // isRepeating run for each rescheduled future.
            Iterables.addAll(new ArrayList<Void>(),
                    Iterables.transform(
                            Iterables.filter(futures,
                                    new Predicate<TaskFuture<?>>() {

                                        @Override
                                        public boolean apply(
                                                final TaskFuture<?> future) {
                                            return future.isRescheduled();
                                        }
                                    }), new Function<TaskFuture<?>, Void>() {

                                @Override
                                public Void apply(final TaskFuture<?> future) {
                                    future.isRepeating();
                                    return null;
                                }

                            }));
            // With the queue already emptied, shutdownNow finds no queued jobs left and interrupts
            // the workers.
            executor.shutdownNow();
            if (executor.isShutdown()) {
                transitionToShutdown();
            }
        } finally {
            lock.unlock();
        }
        ArrayList<TaskFuture<?>> result = new ArrayList<TaskFuture<?>>();
        Iterables.addAll(result, Iterables.transform(jobs,
                new Function<Runnable, TaskFuture<?>>() {

                    @Override
                    public TaskFuture<?> apply(final Runnable job) {
                        // Every queued element is a ScheduledJob, which is also a TaskFuture, so
                        // the cast holds for jobs offered through submitTask.
                        return (TaskFuture<?>) job;
                    }
                }));
        return result;
    }

    @Override
    public boolean awaitTermination(final long timeout, final TimeUnit unit)
            throws InterruptedException {
        // Rechecks after each wake-up, since terminated signals all waiters. A zero or negative
        // timeout returns the current answer without waiting, and getState can take the lock again
        // because it is reentrant.
        long nanos = unit.toNanos(timeout);
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            for (;;) {
                if (isTerminated()) {
                    return true;
                } else {
                    if (nanos <= 0) {
                        return false;
                    } else {
                        nanos = terminatedCond.awaitNanos(nanos);
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isTerminated() {
        return getState() == SchedulerState.TERMINATED;
    }

    /**
     * Returns the first group whose name equals the given one. If none matches, it creates a
     * JobGroup under that name and registers it.
     */
    public TaskGroup getGroup(String name) {
        EmptyChecks.requireNonEmptyWithMessage(name, "no group name given");
        TaskGroup group = IterableUtils.find(filterGroups(new Predicate<TaskGroup>() {

            @Override
            public boolean apply(final TaskGroup candidate) {
                return Objects.equal(candidate.getName(), name);
            }
        }), Predicates.<TaskGroup> alwaysTrue());
        if (group == null) {
            group = new JobGroup(name);
            groups.add(group);
        }
        return group;
    }
}
