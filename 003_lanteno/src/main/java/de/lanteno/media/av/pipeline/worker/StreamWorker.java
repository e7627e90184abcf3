/*
 * Runs one feeder per group of output streams, each on its own thread, and merges their output in
 * decode order. createWorkers puts all audio tracks into one worker and gives each video track its
 * own. run selects the worker's streams on the pipeline, then pulls buffers from the source into a
 * bounded queue until all its streams have ended, it is cancelled or it fails. pumpWorkers
 * repeatedly takes the queued buffer with the lowest timestamp across workers and pushes it to the
 * sink, then sends end-of-stream for every stream and stops the workers. Queue, flags and error
 * are shared between threads under one lock, with conditions for not empty, not full and finished.
 */
package de.lanteno.media.av.pipeline.worker;

import de.lanteno.media.av.BufferSink;
import de.lanteno.media.av.BufferSource;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import de.lanteno.base.Disposable;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.pipeline.AVPipeline;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.time.RationalTime;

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

public class StreamWorker implements Disposable, Runnable
{
	/**
	 * The feeder waits once the queue holds more than this many buffers.
	 */
	private final static int MAX_QUEUED = 20;
	
	private static Logger log = LoggerFactory.getLogger(StreamWorker.class);

	public static List<StreamWorker> createWorkers(AVPipeline pipeline, BufferSource source, List<Track> outputStreams)
	{
		List<StreamWorker> result = new ArrayList<>();
		// Tracks whose media type is neither audio nor video get no worker.
		List<Track> audio = outputStreams.stream().filter(t -> MediaType.AUDIO == t.getMediaType()).collect(Collectors.toList());
		if (audio.size() > 0) {
			result.add(new StreamWorker(pipeline, source, audio));
		}
		outputStreams.stream().filter(t -> MediaType.VIDEO == t.getMediaType()).forEach(t -> result.add(new StreamWorker(pipeline, source, t)));
		return result;
	}

	public static void pumpWorkers(List<StreamWorker> workers, BufferSink out)
	{
		try {
			StreamWorker next;
			while ((next = selectNextWorker(workers)) != null) {
				// A failed worker aborts the merge with its stored error.
				if (next.failed()) {
					throw Throwables.propagate(next.getError());
				}
				out.pushBuffer(next.takeBuffer());
			}
			for (StreamWorker worker : workers) {
				// Feeders never queue end-of-stream, so it is sent here for every stream once all
				// workers are drained.
				Arrays.stream(worker.streams).forEach(stream -> out.pushBuffer(FlowControl.createEos(stream)));
			}
		}
		finally {
			log.debug("Stopping stream workers");
			// Stops the workers on every exit path, including errors and cancellation.
			workers.forEach(StreamWorker::stop);
		}
	}

	/**
	 * Blocks until each worker has a buffer or is done, then picks the lowest DTS; with heads at
	 * 1.00 s and 0.96 s the second worker wins. A done, empty worker reports positive infinity and
	 * is never picked, so null means all are done; ties go to the earlier worker in the list.
	 */
	public static StreamWorker selectNextWorker(List<StreamWorker> workers)
	{
		StreamWorker best = null;
		RationalTime lowestDTS = RationalTime.POS_INFINITY;
		for (StreamWorker worker : workers) {
			RationalTime next;
			try {
				next = worker.peekDTS();
			}
			catch (InterruptedException e) {
				throw new CancellationException("Cancelled during StreamWorker.peekDTS()");
			}
			if (worker.failed()) {
				throw new RuntimeException("StreamWorker failed!", worker.getError());
			}
			if (next.isBefore(lowestDTS)) {
				best = worker;
				lowestDTS = next;
			}
		}
		return best;
	}

	private Lock lock = new ReentrantLock();

	private Condition notEmpty = lock.newCondition();

	private Condition notFull = lock.newCondition();

	private Condition finished = lock.newCondition();

	private final AVPipeline pipeline;
	
	private final BufferSource source;

	private Track[] streams;

	private boolean running;

	private boolean done;

	/**
	 * Set by stop; the feeder checks it before queueing and drops the buffer.
	 */
	private boolean cancelled; // caused by stop()

	private boolean disposed;

	private Throwable error;

	/**
	 * Streams this worker has seen end; a repeated EOS for a stream counts once.
	 */
	private Set<Track> endedStreams = new HashSet<>();
	
	private Thread thread;

	private Queue<MediaBuffer> queue = new LinkedList<>();

	// constructor
	// -------------------------------------------------------------------------------------------

	public StreamWorker(AVPipeline pipeline, BufferSource source, List<Track> streams)
	{
		this(pipeline, source,streams.toArray(new Track[0]));
	}

	public StreamWorker(AVPipeline pipeline, BufferSource source, Track ... streams)
	{
		this.pipeline = pipeline;
		this.source = source;
		this.streams = streams;
	}

	public boolean failed()
	{
		lock.lock();
		try {
			return error != null;
		}
		finally {
			lock.unlock();
		}
	}

	public Throwable getError()
	{
		return error;
	}

	/**
	 * Returns null when the queue is empty; a successful take wakes a feeder waiting for room.
	 */
	public MediaBuffer takeBuffer()
	{
		lock.lock();
		try {
			MediaBuffer result = queue.poll();
			if (result != null) {
				notFull.signalAll();
			}
			return result;
		}
		finally {
			lock.unlock();
		}
	}

	private RationalTime peekDTS() throws InterruptedException
	{
		lock.lock();
		try {
			if (disposed) {
				throw new IllegalStateException("Worker is already disposed!");
			}
			// Waits until a buffer arrives or the feeder finishes; run's finally signals notEmpty,
			// so this cannot wait past the end.
			while (queue.isEmpty() && !done) {
				notEmpty.await();
			}
			MediaBuffer next = queue.peek();
			if (next == null) {
				return RationalTime.POS_INFINITY;
			}
			// A valid packet DTS is preferred; otherwise the buffer PTS is the ordering key.
			Source packet = next.findExtension(Source.class);
			if (packet != null) {
				RationalTime dts = packet.getDts();
				if (dts.isValid()) {
					return dts;
				}
			}
			return next.getPts();
		}
		finally {
			lock.unlock();
		}
	}

	public void stop()
	{
		lock.lock();
		try {
			// Nothing to do for a worker that is not running or has already finished.
			if (!running || done) {
				return;
			}
			pipeline.interruptThread(thread);
			notFull.signalAll();
			notEmpty.signalAll();
			cancelled = true;
			// Waits for run's finally to signal finished, so stop must be called from a thread
			// other than the worker's own.
			finished.awaitUninterruptibly();
		}
		finally {
			lock.unlock();
		}
	}

	@Override
	public void dispose()
	{
		lock.lock();
		try {
			// Disposing is only allowed while not running; afterwards peekDTS throws and queued
			// buffers are released.
			if (running) {
				throw new IllegalStateException("Worker ist still running!");
			}
			disposed = true;
		}
		finally {
			lock.unlock();
		}
		queue.forEach(MediaBuffer::release);
		queue.clear();
	}

	// feeder
	// -------------------------------------------------------------------------------------------

	private void checkBuffer(MediaBuffer buffer)
	{
		FlowControl control = buffer.getExtension(FlowControl.class);
		// Only data buffers with a valid PTS may be queued; anything else throws
		// IllegalArgumentException, which run records as the worker error.
		Preconditions.checkArgument(control == FlowControl.DATA, "Unexpected flow control {}", control);
		Preconditions.checkArgument(buffer.getPts().isValid());
		
	}
	
	public void run()
	{
		lock.lock();
		try {
			// A worker runs at most once: a running or finished worker throws.
			if (running) {
				throw new IllegalStateException("Worker already running!");
			}
			if (done) {
				throw new IllegalStateException("Worker cannot be restarted!");
			}
		}
		finally {
			lock.unlock();
		}
		StringBuilder name = new StringBuilder("Muxer StreamWorker");
		name.append(" - ");
		// The thread name lists each stream as its media short code plus index, joined with
		// colons.
		name.append(Arrays.stream(streams).map(t -> t.getMediaType().getShortCode() + t.getIndex()).collect(Collectors.joining(":")));
		this.thread = Thread.currentThread();
		this.thread.setName(name.toString());
		log.debug("Starting {}", name.toString());

		// setup
		if (streams.length > 0) {
			// Selects this worker's streams on the pipeline before any buffer is pulled.
			pipeline.selectStreams(streams);
		}

		// start
		lock.lock();
		running = true;
		lock.unlock();
		try {
			loop: for (;;) {
				MediaBuffer buffer = source.pullBuffer();
				FlowControl control = buffer.getExtension(FlowControl.class);
				// Skip buffers are ignored.
				if (control == FlowControl.SKIP) {
					continue loop;
				}
				if (control == FlowControl.CANCEL) {
					break loop;
				}
				if (control == FlowControl.EOS) {
					Track stream = buffer.getExtension(Track.class);
					endedStreams.add(stream);
					// The loop ends once every stream of this worker has ended; the EOS is not
					// queued because pumpWorkers sends it.
					if (streams.length == endedStreams.size()) {
						// NOTE: do not return EOS, it will be broadcast anyway
						break;
					}
					continue;
				}

				checkBuffer(buffer);
				// fill
				lock.lock();
				if (cancelled) {
					lock.unlock();
					buffer.release();
					break loop;
				}
				// Waits for a takeBuffer call to free room before queueing.
				if (queue.size() > MAX_QUEUED) {
					notFull.awaitUninterruptibly();
				}
				queue.offer(buffer);
				notEmpty.signalAll();
				lock.unlock();
			}
		}
		catch (Exception e) {
			log.error(thread.getName() + " terminated by error", e);
			lock.lock();
			// The error is stored under the lock so failed sees it; pumpWorkers and
			// selectNextWorker rethrow it.
			error = e;
			lock.unlock();
		}
		finally {
			log.debug(thread.getName() + " stopping");
			lock.lock();
			// Marks the worker finished and wakes both stop and any peekDTS waiting on an empty
			// queue.
			done = true;
			running = false;
			finished.signalAll();
			notEmpty.signalAll();
			lock.unlock();
		}
	}
}
