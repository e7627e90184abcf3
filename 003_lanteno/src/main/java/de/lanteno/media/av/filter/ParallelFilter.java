/*
 * Runs frames through several copies of a filter on a fixed thread pool while handing results back
 * in the order the frames arrived. configure builds the pool and the filter copies, which wait in
 * idleFilters; process queues each frame as a Job, submits it, and returns the oldest job's output
 * once it is finished or must be waited for. A read-write lock lets jobs run together under the
 * read lock, while reset and dispose take the write lock and so touch filters and jobs only when
 * none are running. configure must run before process, which reads decision and executor.
 */
package de.lanteno.media.av.filter;


import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.base.Disposable;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.pipeline.FilterFactory;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.Stream2;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ParallelFilter extends BaseFilter {
    
    private final Attribute2<Integer> maxQueueSize;
    private final Attribute2<Integer> maxThreads;
    private final FilterFactory<Stream2> filterFactory;
    /**
     * Result of the first filter copy's configure; its delivery mode and stream steer process and
     * runJob.
     */
    private StageResult decision;
    
    /**
     * Jobs in submission order; only the head is ever taken, which keeps outputs in input order.
     */
    private final Queue<Job> pendingJobs = new LinkedList<>();
    private ExecutorService executor;
    private final BlockingQueue<Filter> idleFilters = new LinkedBlockingQueue<>();
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Set once end of stream is seen and cleared only by reset; while set, process waits on
     * pending jobs and empties them.
     */
    private boolean draining;
    
    public ParallelFilter(Filter filter) {
        this(stream -> filter);
    }
    
    public ParallelFilter(FilterFactory<Stream2> filterFactory) {
        this.filterFactory = filterFactory;
        this.maxThreads = Attributes2.create("maxThreads", 1, false, Integer.class, this);
        // The queue limit defaults to twice maxThreads' value at construction, which is 1, so 2;
        // raising maxThreads later leaves it at 2 unless it is set too.
        this.maxQueueSize = Attributes2.create("maxQueueSize", maxThreads.getValue() * 2, false, Integer.class, this);
    }
    
    public Attribute2<Integer> getMaxQueueSize() {
        return maxQueueSize;
    }
    
    public Attribute2<Integer> getMaxThreads() {
        return maxThreads;
    }
    
    @Override
    public StageResult configure(Stream2 track) {
        // The pool gets maxThreads threads, and the loop below makes one filter copy per thread.
        this.executor = Executors.newFixedThreadPool(getMaxThreads().getValue());
        for (int i = 0; i < getMaxThreads().getValue(); i++) {
            Filter filter = filterFactory.createFilter(track);
            // Only the first copy's decision counts; later copies are still configured, but their
            // results are dropped.
            if (decision == null) {
                decision = filter.configure(track);
                if (FrameFilter.Action.IGNORE == decision.getAction()) {
                    return StageResult.of(FrameFilter.Action.IGNORE);
                }
                // With more than one thread only STANDARD delivery passes; otherwise this throws
                // IllegalArgumentException. With maxThreads 1 any mode is accepted.
                Preconditions.checkArgument(getMaxThreads().getValue() == 1 || decision.getMode() == FrameFilter.Delivery.STANDARD,
                        "Unsupported protocol: [" + decision.getMode() + "]. Set maxThreads to 1 or use STANDARD protocol.");
            } else {
                filter.configure(track);
            }
            idleFilters.offer(filter);
        }
        
        // STANDARD is reported as DELAY because outputs lag behind inputs: with the default limit
        // of 2, the first call usually returns null and the second returns the first frame's
        // result.
        return StageResult.of(decision.getStream(), decision.getAction(),
            decision.getMode() == FrameFilter.Delivery.INSERT ? FrameFilter.Delivery.INSERT : FrameFilter.Delivery.DELAY); // remove STANDARD
    }
    
    @Override
    public MediaBuffer process(MediaBuffer f) {
        // Draining starts on a null frame for DELAY filters, or on an end-of-stream frame for
        // INSERT filters.
        if ((decision.getMode() == FrameFilter.Delivery.DELAY && f == null) || (decision.getMode() == FrameFilter.Delivery.INSERT && FlowControl.isEos(f))) {
            draining = true;
        }
        
        // The job holds its own retained reference to the input, released by runJob after
        // processing or by Job.dispose.
        Job job = new Job(f != null ? f.retain() : null);
        pendingJobs.offer(job);
        executor.submit(() -> {
            runJob(job);
        });
        
        // INSERT filters might not emit exactly one frame per call
        // Wait for the oldest job when:
        // * We're draining the remaining fragments of the stream
        // * or the stream ended and the delivery isn't INSERT
        // * or the queue is too long
        MediaBuffer result;
        // Example with maxQueueSize 2: call one queues job A at size 1, so takeOutput does not
        // wait and returns null unless A has already finished. Call two queues B, the size reaches
        // 2, so it waits for A and removes it. While draining, the loop skips null results until a
        // frame appears or no job is left.
        do {
            result = takeOutput(draining || (f == null && decision.getMode() != FrameFilter.Delivery.INSERT)
                || pendingJobs.size() >= getMaxQueueSize().getValue());
        } while (draining && result == null && pendingJobs.size() > 0);
        
        return result;
    }
    
    private void runJob(Job job) {
        // The read lock is held for the whole run, including putting the filter back, so a writer
        // in reset or dispose finds every copy in idleFilters and no job mid-run.
        Lock lock = this.lock.readLock();
        lock.lock();
        try {
            // Jobs disposed by reset or dispose before they start are skipped.
            if (job.isCancelled()) {
                return;
            }
            
            Filter filter = idleFilters.poll();
            try {
                // STANDARD filters are not called with the end-of-stream null; that job's output
                // is simply null.
                MediaBuffer result = (job.input == null && decision.getMode() == FrameFilter.Delivery.STANDARD) ? null : filter.process(job.input);
                if (result != null) {
                    // Non-null outputs are rebuilt unconstrained and tagged with the decision's
                    // stream as Stream2 metadata.
                    MediaBufferBuilder builder = MediaBufferBuilder.from(result);
                    builder.constrained = false;
                    builder.setMetadata(Stream2.class, decision.getStream());
                    result = builder.build();
                }
                job.setOutput(result);
            } catch (Exception e) {
                // The error stays on the job, and awaitOutput rethrows it to the caller of
                // process.
                job.setError(e);
            } finally {
                // Order matters: the filter goes back to the pool and the input is released before
                // markDone wakes the waiting caller.
                idleFilters.offer(filter);
                job.release();
                job.markDone();
            }
        } finally {
            lock.unlock();
        }
    }
    
    private MediaBuffer takeOutput(boolean wait) {
        // Only the oldest job is examined, so a finished newer job still waits behind an
        // unfinished older one.
        Job job = pendingJobs.peek();
        if (job == null) {
            return null;
        }
        MediaBuffer frame;
        try {
            frame = job.awaitOutput(wait);
        } finally {
            // The job leaves the queue once it is done, even when awaitOutput threw its error; a
            // cancelled job is left for reset or dispose to clear.
            if (job.isDone() && !job.isCancelled()) {
                pendingJobs.remove();
            }
        }
        return frame;
    }
    
    @Override
    public void reset() {
        // Cleared before the lock is taken, so the next process call starts a fresh stream.
        draining = false;
        Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            // Under the write lock no job runs, so every filter copy is idle and gets reset.
            idleFilters.forEach(Filter::reset);
            // Disposing pending jobs releases their buffers, marks them cancelled and wakes any
            // waiter.
            pendingJobs.forEach(Job::dispose);
            pendingJobs.clear();
        } finally {
            lock.unlock();
        }
    }
    
    @Override
    public void dispose() {
        Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            idleFilters.forEach(Filter::dispose);
            pendingJobs.forEach(Job::dispose);
            pendingJobs.clear();
            if (executor != null) {
                // Shutdown lets tasks already submitted run; their jobs are cancelled by now, so
                // they return at once.
                executor.shutdown();
            }
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * One frame's trip through a filter copy, filled in by a pool thread and read by the caller;
     * done and cancelled are volatile so each side sees the other's flag.
     */
    private static class Job implements Disposable {
        
        private MediaBuffer input;
        private MediaBuffer output;
        private Exception error;
        private volatile boolean done;
        private final Lock lock = new ReentrantLock();
        private final Condition condition = lock.newCondition();
        private volatile boolean cancelled;
        
        private Job(MediaBuffer input) {
            this.input = input;
        }
        
        void setOutput(MediaBuffer output) {
            this.output = output;
        }
        
        void setError(Exception error) {
            this.error = error;
        }
        
        void markDone() {
            lock.lock();
            done = true;
            condition.signalAll();
            lock.unlock();
        }
        
        void release() {
            if (input != null) {
                input.release();
                input = null;
            }
        }
        
        /**
         * With wait set, it blocks once until markDone or dispose signals; without it, an
         * unfinished job yields null. Only unchecked errors are rethrown; for a checked one the
         * stored output, still null, is returned.
         */
        MediaBuffer awaitOutput(boolean wait) {
            if (wait) {
                lock.lock();
                try {
                    if (!done) {
                        condition.awaitUninterruptibly();
                    }
                } finally {
                    lock.unlock();
                }
            } else {
                if (!done) {
                    return null;
                }
            }
            if (error != null) {
                Throwables.throwIfUnchecked(error);
            }
            return output;
        }
        
        boolean isDone() {
            return done;
        }
        
        boolean isCancelled() {
            return cancelled;
        }
        
        @Override
        public void dispose() {
            // Releases whichever buffers the job still holds, then flags it cancelled and wakes
            // any caller blocked in awaitOutput.
            if (input != null) {
                input.release();
            }
            if (output != null) {
                output.release();
            }
            cancelled = true;
            lock.lock();
            try {
                condition.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }
}
