/*
 * Splits demuxed streams over producer threads and merges their output back into one sink ordered
 * by decode time. Each worker's run loop pulls frames from the shared BufferSource into its own
 * bounded queue, guarded by one lock with conditions for data, space and stop. pumpAll repeatedly
 * asks nextWorker for the worker whose head frame has the earliest timestamp, pushes that frame,
 * and when none has one left sends EOS for every stream and stops all workers. run must be
 * executing on its own thread before pumping, and dispose is accepted only after run has ended.
 */
package de.lanteno.media.av.pipeline.iterable;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import de.lanteno.base.Disposable;
import de.lanteno.media.av.AvProfiler;
import de.lanteno.media.av.BufferSink;
import de.lanteno.media.av.BufferSource;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.model.FrameInfo;
import de.lanteno.media.av.model.StreamInfo;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.av.pipeline.AVPipeline;
import de.lanteno.media.av.pipeline.flow.FlowControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamWorker implements Disposable, Runnable {
    /**
     * The producer waits for space once the queue holds more than this many frames.
     */
    private static final int MAX_QUEUED = 20;
    private static Logger log = LoggerFactory.getLogger(StreamWorker.class);
    private final AVPipeline pipeline;
    private final BufferSource source;
    private boolean finished;
    private boolean running;
    private Throwable error;
    private Thread thread;
    private Lock lock = new ReentrantLock();
    /**
     * stopped is signalled when run ends, dataAvailable on each enqueue and on exit,
     * spaceAvailable whenever poll removes a frame.
     */
    private Condition stopped = lock.newCondition();
    private Condition dataAvailable = lock.newCondition();
    private Condition spaceAvailable = lock.newCondition();
    private Queue<AvProfiler> queue = new LinkedList<>();

    /**
     * Checked by run before each enqueue, so the producer releases the frame it holds and exits.
     */
    private boolean stopRequested;
    private Set<StreamInfo> finishedStreams = new HashSet<>();

    private boolean disposed;

    public StreamWorker(AVPipeline pipeline, BufferSource source, List<StreamInfo> streams) {
        this(pipeline, source, streams.toArray(new StreamInfo[0]));
    }

    public StreamWorker(AVPipeline pipeline, BufferSource source, StreamInfo... streams) {
        this.pipeline = pipeline;
        this.source = source;
        this.streams = streams;
    }

    /**
     * Example: streams audio A0, audio A1 and video V0 give two workers, one for A0 and A1
     * together and one for V0. Streams of any other media type get no worker, and all workers
     * share the same source.
     */
    public static List<StreamWorker> createWorkers(AVPipeline pipeline, BufferSource demuxer, List<StreamInfo> streams) {
        List<StreamWorker> scouts = new ArrayList<>();
        {
            List<StreamInfo> audioStreams = streams.stream()
                    .filter(s -> MediaType.AUDIO == s.getMediaType())
                    .collect(Collectors.toList());
            if (audioStreams.size() > 0) {
                scouts.add(new StreamWorker(pipeline, demuxer, audioStreams));
            }
        }
        {
            streams.stream()
                    .filter(s -> MediaType.VIDEO == s.getMediaType())
                    .forEach(s -> scouts.add(new StreamWorker(pipeline, demuxer, s)));
        }
        return scouts;
    }

    /**
     * Workers end on their own EOS frames and never queue them, so the EOS frames for the sink are
     * synthesised here. The finally block stops every worker even when a failure or cancellation
     * escapes.
     */
    public static void pumpAll(List<StreamWorker> scouts, BufferSink sink) {

        try {
            while (true) {
                StreamWorker best = nextWorker(scouts);
                if (best == null) {
                    for (StreamWorker scout : scouts) {
                        Arrays.stream(scout.streams).forEach(s -> {
                            sink.pushBuffer(FlowControl.eos(s));
                        });
                    }
                    // We're done.
                    break;
                }

                if (best.hasFailed()) {
                    throw Throwables.propagate(best.getError());
                }

                sink.pushBuffer(best.poll());
            }
        } finally {
            log.debug("Stopping stream workers");
            scouts.forEach(StreamWorker::requestStop);
        }
    }

    /**
     * peekDts can block until a worker has a frame or has finished; an interrupt becomes a
     * CancellationException. A worker replaces the current best only when its timestamp isBefore
     * the best so far, starting from AvMetadata.NONE, so a null result means no worker reported
     * such a timestamp.
     */
    public static StreamWorker nextWorker(List<StreamWorker> scouts) {
        StreamWorker best = null;
        AvMetadata next = AvMetadata.NONE;

        for (StreamWorker worker : scouts) {
            AvMetadata bufferPts;
            try {
                bufferPts = worker.peekDts();
            } catch (InterruptedException e) {
                throw new CancellationException("Cancelled during StreamWorker.peekDTS()");
            }
            if (worker.hasFailed()) {
                throw new RuntimeException("StreamWorker failed!", worker.getError());
            }
            if (bufferPts.isBefore(next)) {
                best = worker;
                next = bufferPts;
            }
        }
        return best;
    }

    private StreamInfo[] streams;

    public boolean hasFailed() {
        lock.lock();
        try {
            return error != null;
        } finally {
            lock.unlock();
        }
    }

    public Throwable getError() {
        return error;
    }

    /**
     * Returns null on an empty queue without waiting; signals space only when a frame was actually
     * removed, waking a producer blocked in run.
     */
    public AvProfiler poll() {
        lock.lock();
        try {
            AvProfiler buffer = queue.poll();
            if (buffer != null) {
                spaceAvailable.signalAll();
            }
            return buffer;
        } finally {
            lock.unlock();
        }

    }

    /**
     * Waits at most once: run also signals dataAvailable when it exits, so after waking the queue
     * may still be empty and NONE is returned. A valid DTS from FrameInfo is preferred; otherwise
     * the frame's own timestamp, e.g. 40, is used.
     */
    private AvMetadata peekDts() throws InterruptedException {
        lock.lock();
        try {
            if (disposed) {
                throw new IllegalStateException("Worker is already disposed!");
            }

            if (finished && queue.isEmpty()) {
                return AvMetadata.NONE;
            }
            if (queue.isEmpty()) {
                dataAvailable.await();
            }
            AvProfiler buffer = queue.peek();
            if (buffer == null) {
                return AvMetadata.NONE;
            }
            FrameInfo info = buffer.find(FrameInfo.class);
            if (info != null) {
                AvMetadata slot = info.getDts();
                if (slot.isValid()) {
                    return slot;
                }
            }
            return buffer.getTimestamp();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Does nothing before run has started or after it finished. Both conditions are signalled so a
     * producer waiting for space wakes and sees stopRequested; awaitUninterruptibly then releases
     * the lock until run's finally signals stopped.
     */
    public void requestStop() {
        lock.lock();
        try {
            if (!running || finished) {
                return;
            }
            pipeline.interruptWorker(thread);
            spaceAvailable.signalAll();
            dataAvailable.signalAll();
            stopRequested = true;
            stopped.awaitUninterruptibly();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Rejected while run is active; once disposed, peekDts throws, and the still-queued frames are
     * released here.
     */
    @Override
    public void dispose() {
        lock.lock();
        try {
            if (running) {
                throw new IllegalStateException("Worker ist still running!");
            }
            disposed = true;
        } finally {
            lock.unlock();
        }

        queue.forEach(AvProfiler::release);
        queue.clear();
    }

    private void checkBuffer(AvProfiler buffer) {
        FlowControl fc = buffer.get(FlowControl.class);
        Preconditions.checkArgument(fc == FlowControl.DATA, "Unexpected flow control {}", fc);
        Preconditions.checkArgument(buffer.getTimestamp().isValid());
    }

    /**
     * Each worker runs once: a second start while running or a restart after finishing throws
     * IllegalStateException.
     */
    @Override
    public void run() {
        lock.lock();
        try {
            if (running) {
                throw new IllegalStateException("Worker already running!");
            }
            if (finished) {
                throw new IllegalStateException("Worker cannot be restarted!");
            }
        } finally {
            lock.unlock();
        }

        // The thread name lists each stream as its media-type label followed by its index, joined
        // by colons.
        StringBuilder sb = new StringBuilder("Muxer StreamWorker");
        sb.append(" - ");
        sb.append(Arrays.stream(streams)
                .map(s -> s.getMediaType().getLabel() + s.getIndex())
                .collect(Collectors.joining(":")));

        thread = Thread.currentThread();
        thread.setName(sb.toString());
        log.debug("Starting {}", sb.toString());

        if (streams.length > 0) {
            pipeline.registerStreams(streams);
        }

        lock.lock();
        running = true;
        lock.unlock();
        try {
            for (; ; ) {
                AvProfiler buffer = source.pullBuffer();
                FlowControl fc = buffer.get(FlowControl.class);

                if (fc == FlowControl.SKIP) {
                    continue;
                }
                if (fc == FlowControl.CANCEL) {
                    return;
                }
                // Example with two streams: EOS for the first leaves one of two finished and the
                // loop continues; EOS for the second ends run.
                if (fc == FlowControl.EOS) {
                    StreamInfo stream = buffer.get(StreamInfo.class);
                    finishedStreams.add(stream);
                    if (streams.length == finishedStreams.size()) {
                        return;
                    }
                    continue;
                }

                checkBuffer(buffer);

                lock.lock();
                if (stopRequested) {
                    lock.unlock();
                    buffer.release();
                    return;
                }
                if (queue.size() > MAX_QUEUED) {
                    spaceAvailable.awaitUninterruptibly();
                }
                queue.offer(buffer);
                dataAvailable.signalAll();
                lock.unlock();
            }
        } catch (Exception e) {
            log.error(thread.getName() + " terminated by error", e);
            lock.lock();
            error = e;
            lock.unlock();
        } finally {
            // Always marks the worker finished and not running and wakes requestStop and any
            // peekDts waiter, which then treats an empty queue as the end.
            log.debug(thread.getName() + " stopping");
            lock.lock();
            finished = true;
            running = false;
            stopped.signalAll();
            dataAvailable.signalAll();
            lock.unlock();
        }
    }
}
