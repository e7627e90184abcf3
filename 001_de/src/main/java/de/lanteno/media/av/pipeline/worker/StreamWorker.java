/*
 * Interleaves buffers from several producer threads into one sink in decode-time order. Each
 * worker runs on its own thread, pulls from the given BufferSource for its streams, and queues
 * DATA buffers up to about MAX_QUEUED. pumpAll, on the consuming thread, repeatedly asks
 * selectNext for the worker whose head buffer has the earliest time and pushes that buffer to the
 * sink. Each worker has one lock that guards its queue and flags; notEmpty, notFull and stopped
 * link producer and consumer. When every queue is drained and every worker is finished, pumpAll
 * sends EOS for all worker streams and stops the workers.
 */
package de.lanteno.media.av.pipeline.worker;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import de.lanteno.base.Disposable;
import de.lanteno.media.av.BufferSink;
import de.lanteno.media.codec.BufferSource;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.pipeline.AVPipelineImpl;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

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
     * The producer waits once the queue holds more than this many buffers.
     */
    private static final int MAX_QUEUED = 20;
    private static Logger log = LoggerFactory.getLogger(StreamWorker.class);
    private Lock lock = new ReentrantLock();
    private Condition notEmpty = lock.newCondition();
    private Condition notFull = lock.newCondition();
    private Condition stopped = lock.newCondition();
    /**
     * Set by run before its pull loop and cleared in its finally block.
     */
    private boolean running;
    /**
     * Set when the run loop ends, which keeps run from starting again and lets peekDts stop
     * waiting.
     */
    private boolean finished;
    private boolean stopRequested;
    private boolean disposed;
    /**
     * The exception that ended run, or null.
     */
    private Throwable failure;

    private final AVPipelineImpl pipeline;
    private final BufferSource source;
    private Stream2[] streams;

    private Set<Stream2> endedStreams = new HashSet<>();

    private Thread thread;

    private Queue<MediaBuffer> queue = new LinkedList<>();

    public StreamWorker(AVPipelineImpl pipeline, BufferSource source, List<Stream2> streams) {
        this(pipeline, source, streams.toArray(new Stream2[0]));
    }

    public StreamWorker(AVPipelineImpl pipeline, BufferSource source, Stream2... streams) {
        this.pipeline = pipeline;
        this.source = source;
        this.streams = streams;
    }

    /**
     * Audio streams share one worker, each video stream gets its own, and streams of any other
     * media type get none. For example, two audio and two video streams give three workers.
     */
    public static List<StreamWorker> createWorkers(AVPipelineImpl pipeline, BufferSource source, List<Stream2> streams) {
        List<StreamWorker> workers = new ArrayList<>();

        List<Stream2> audioStreams = streams
                .stream()
                .filter(s -> MediaType.AUDIO == s.getMediaType())
                .collect(Collectors.toList());
        if (audioStreams.size() > 0) {
            workers.add(new StreamWorker(pipeline, source, audioStreams));
        }

        streams
                .stream()
                .filter(s -> MediaType.VIDEO == s.getMediaType())
                .forEach(stream -> workers.add(new StreamWorker(pipeline, source, stream)));
        return workers;
    }

    public static void pumpAll(List<StreamWorker> workers, BufferSink sink) {
        try {
            //noinspection InfiniteLoopStatement
            for (; ; ) {
                final StreamWorker idx = selectNext(workers);
                // selectNext gives null only when every worker reports POSITIVE_INFINITY (empty
                // queue and finished), or when the list is empty. EOS is then pushed for every
                // stream of every worker.
                if (idx == null) {
                    workers.forEach(worker -> {
                        Arrays
                                .stream(worker.streams)
                                .forEach(s -> sink.pushBuffer(FlowControl.eos(s)));
                    });
                    return;
                }


                if (idx.hasFailed()) {
                    // The failed worker's exception is rethrown unchecked.
                    throw Throwables.propagate(idx.getFailure());
                }

                // Removes the buffer whose time won the selection.
                sink.pushBuffer(idx.pollBuffer());
            }
        } finally {
            log.debug("Stopping stream workers");
            // Runs on normal return, on exception and on cancellation.
            workers.forEach(StreamWorker::stop);
        }
    }

    /**
     * Blocks on each worker in turn until it has a buffer or is finished. Because the test is
     * strict less-than, on a tie the earlier worker in the list wins; for example, two heads at 40
     * ms select the first worker.
     */
    public static StreamWorker selectNext(List<StreamWorker> workers) {
        StreamWorker idx = null;

        TimeValue earliest = TimeValue.POSITIVE_INFINITY;
        for (StreamWorker worker : workers) {
            final TimeValue next;
            try {
                next = worker.peekDts();
            } catch (InterruptedException e) {
                // Interruption while waiting is turned into a CancellationException.
                throw new CancellationException("Cancelled during StreamWorker.peekDTS()");
            }
            if (worker.hasFailed()) {
                throw new RuntimeException("StreamWorker failed!", worker.getFailure());
            }

            if (next.isLessThan(earliest)) {
                idx = worker;
                earliest = next;
            }
        }
        return idx;
    }

    public boolean hasFailed() {
        lock.lock();
        try {
            return failure != null;
        } finally {
            lock.unlock();
        }
    }

    public Throwable getFailure() {
        return failure;
    }

    /**
     * Returns null when the queue is empty. Removing a buffer signals notFull, so a producer
     * waiting in run can go on.
     */
    public MediaBuffer pollBuffer() {
        lock.lock();
        try {
            MediaBuffer buffer = queue.poll();
            if (buffer != null) {
                notFull.signalAll();
            }
            return buffer;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Waits until the queue has a buffer or the worker has finished. Empty and finished gives
     * POSITIVE_INFINITY, which never wins in selectNext. Otherwise it uses the sample's decode
     * time when valid, and the presentation time when not.
     */
    private TimeValue peekDts() throws InterruptedException {
        lock.lock();
        try {
            if (disposed) {
                throw new IllegalStateException("Worker is already disposed!");
            }

            while (queue.isEmpty() && !finished) {
                notEmpty.await();
            }

            MediaBuffer buffer = queue.peek();
            if (buffer == null) {
                return TimeValue.POSITIVE_INFINITY;
            }

            Sample sample = buffer.findMetadata(Sample.class);
            if (sample != null) {
                TimeValue dts = sample.getDecodeTime();
                if (dts.isValid()) {
                    return dts;
                }
            }
            return buffer.getPts();
        } finally {
            lock.unlock();
        }
    }

    public void stop() {
        lock.lock();
        try {
            // Does nothing if the worker never started or has already ended.
            if (!running || finished) {
                return;
            }

            pipeline.runInThread(thread);

            // Both waiting sides are woken while the lock is held, so they see stopRequested once
            // await releases the lock. run then returns and signals stopped from its finally
            // block.
            notFull.signalAll();
            notEmpty.signalAll();
            stopRequested = true;
            stopped.awaitUninterruptibly();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void dispose() {
        lock.lock();
        try {
            // Throws while the worker runs. Otherwise it marks the worker disposed, so a later
            // peekDts throws, and releases the queued buffers outside the lock.
            if (running) {
                throw new IllegalStateException("Worker ist still running!");
            }

            disposed = true;
        } finally {
            lock.unlock();
        }

        queue.forEach(MediaBuffer::release);
        queue.clear();
    }

    /**
     * Every queued buffer must be DATA with a valid PTS; otherwise IllegalArgumentException ends
     * run through its catch block and is recorded as failure.
     */
    private void checkDataBuffer(MediaBuffer buffer) {
        FlowControl flow = buffer.getMetadata(FlowControl.class);
        Preconditions.checkArgument(flow == FlowControl.DATA, "Unexpected flow control {}", flow);
        Preconditions.checkArgument(buffer.getPts().isValid());
    }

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

        // The thread name joins each stream's media short code and track id with ':'. For example,
        // tracks 1 and 2 give "Muxer StreamWorker - <code>1:<code>2".
        StringBuilder builder = new StringBuilder("Muxer StreamWorker");
        builder.append(" - ");
        builder.append(Arrays
                               .stream(streams)
                               .map(st -> st.getMediaType().getShortCode() + st.getTrackId())
                               .collect(Collectors.joining(":")));

        thread = Thread.currentThread();
        thread.setName(builder.toString());

        log.debug("Starting {}", builder.toString());

        if (streams.length > 0) {
            // The streams are registered as pipeline inputs before the first pull.
            pipeline.addInputs(streams);
        }

        lock.lock();
        running = true;
        lock.unlock();

        try {
            //noinspection InfiniteLoopStatement
            for (; ; ) {
                MediaBuffer buffer = source.pullBuffer();
                FlowControl flow = buffer.getMetadata(FlowControl.class);

                // SKIP buffers are ignored, and CANCEL ends the worker without recording a
                // failure.
                if (flow == FlowControl.SKIP) {
                    continue;
                }

                if (flow == FlowControl.CANCEL) {
                    return;
                }

                if (flow == FlowControl.EOS) {
                    Stream2 stream = buffer.getMetadata(Stream2.class);
                    endedStreams.add(stream);
                    // The worker ends when the number of distinct ended streams equals its stream
                    // count. For example, a worker with two audio streams needs EOS for both.
                    if (streams.length == endedStreams.size()) {
                        return;
                    }

                    continue;
                }

                checkDataBuffer(buffer);

                lock.lock();
                // A stop request is checked before enqueuing; the pulled buffer is released
                // because it will never be queued.
                if (stopRequested) {
                    lock.unlock();
                    buffer.release();
                    return;
                }

                if (queue.size() > MAX_QUEUED) {
                    // Waits for notFull from pollBuffer or stop.
                    notFull.awaitUninterruptibly();
                }

                queue.offer(buffer);
                // Wakes a consumer waiting in peekDts.
                notEmpty.signalAll();
                lock.unlock();
            }
        } catch (Exception e) {
            log.error(thread.getName() + " terminated by error", e);

            lock.lock();
            // Recorded under the lock so that hasFailed sees it.
            failure = e;
            lock.unlock();
        } finally {
            log.debug(thread.getName() + " stopping");

            lock.lock();
            // finished lets peekDts return POSITIVE_INFINITY on an empty queue. The signal on
            // stopped releases a caller blocked in stop, and notEmpty wakes a waiting consumer.
            finished = true;
            running = false;
            stopped.signalAll();
            notEmpty.signalAll();
            lock.unlock();
        }
    }


}
