/*
 * Runs on its own thread, pulling buffers for one track from the pipeline's reader into a bounded
 * queue that consumers drain with take or tryTake. The bound is either a buffer count or a total
 * duration in milliseconds, and only DATA buffers count toward it. The worker waits for a first
 * setBufferLimit or setDurationLimit call, fills up to the requested target level, then counts
 * down the given latch and pauses until resume. One ReentrantLock guards all state; flush, dispose
 * and stream switches hand work to the worker through flags and conditions, and then wait for it
 * to acknowledge.
 */
package de.lanteno.media.player;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;

import de.lanteno.base.Disposable;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.pipeline.PipelineException;
import de.lanteno.media.av.pipeline.flow.FlowControl;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PullWorker implements Disposable, Runnable {
	private Logger log = LoggerFactory.getLogger(getClass());
	private Queue<MediaBuffer> buffers = new LinkedList<>();
	/**
	 * Sum of measure() over the queued buffers, in buffers or milliseconds depending on limitMode.
	 */
	private long bufferedAmount;
	private QueueLimit limitMode;
	/**
	 * Capacity in limitMode units; the worker stops reading once bufferedAmount reaches it.
	 */
	private long limit;
	
	private ReentrantLock lock = new ReentrantLock();
	private Condition streamStarted = lock.newCondition();
	private Condition stopped = lock.newCondition();
	private Condition resumeSignal = lock.newCondition();
	private Condition dataAvailable = lock.newCondition();
	private Condition spaceAvailable = lock.newCondition();
	
	private boolean pauseRequested;
	private boolean paused;
	private boolean flushRequested;
	private boolean eosReceived;
	private boolean disposed;
	private Condition disposedCond = lock.newCondition();
	private boolean workerEnded;

	private boolean started;
	/**
	 * -1 means normal flow in which consumers may take. A positive value blocks consumers until
	 * bufferedAmount reaches it; it then becomes 0, and the worker pauses and resets it to -1.
	 */
	private long targetLevel = -1L;
	/**
	 * Counted down when the target level is reached, at end of stream or on failure, which
	 * releases callers of the AndWait methods.
	 */
	private CountDownLatch latch;
	
	private PlaybackPipeline player;
	private Thread worker;
	
	private MediaTrack stream;
	private boolean streamChanged;
	
	private MediaBuffer currentItem;
	private PipelineException failure;
	
	public PullWorker(PlaybackPipeline player, MediaTrack stream, int limit) {
		super();
		this.player = player;
		this.stream = stream;
		limitMode = QueueLimit.NUM_BUFFERS;
		this.limit = limit;
	}
	
	public PullWorker(PlaybackPipeline player, MediaTrack stream, Timestamp2 limit) {
		super();
		this.player = player;
		this.stream = stream;
		limitMode = QueueLimit.DURATION;
		this.limit = limit.getMillis();
	}
	
	public MediaTrack getStream() {
		return stream;
	}
	
	/**
	 * The first call fixes the current thread as the worker, which flush and dispose later
	 * interrupt through the reader.
	 */
	private void bindStream() {
		player.getStreamReader().attach(stream);
		if (worker == null)
			worker = Thread.currentThread();
		worker.setName("PullWorker(" + stream.getMediaType() + ":" + stream.getIndex() + ")");
	}
	
	@Override
	public void run() {
		Preconditions.checkNotNull(stream, "No stream available. Call setStream(Stream) before starting worker");
		bindStream();
		lock.lock();
		// Nothing is read until applyLimit or dispose sets started.
		if (!started)
			streamStarted.awaitUninterruptibly();
		lock.unlock();
		
		try {
			for (;;) {
				lock.lock();
				if (disposed) {
					lock.unlock();
					break;
				}

				// After the EOS buffer has been queued, the fill is ended and waiters are
				// released. The worker then parks until resume clears eosReceived. latch is set
				// here because only applyLimit or dispose get the worker past its start wait, and
				// dispose exits the loop above.
				if (eosReceived) {
					log.debug("EOS handled, waiting for resume");
					targetLevel = -1;
					latch.countDown();
					stopped.signal();
					resumeSignal.awaitUninterruptibly();
					dataAvailable.signalAll();
				}
				
				if (flushRequested) {
					flushRequested = false;
				} 
				
				// Example: with a target of 5 buffers, the fifth data buffer brings bufferedAmount
				// to 5, targetLevel becomes 0, and this branch releases the latch and pauses, so
				// consumers still wait for resume.
				if (targetLevel == 0 || eosReceived) {
					targetLevel = -1;
					if (latch != null)
						latch.countDown();
					pauseRequested = true;
				}
				
				// While paused is set, take and tryTake hand out nothing; stopped wakes a flush
				// waiting for acknowledgement.
				if (pauseRequested) {
					pauseRequested = false;
					paused = true;
					stopped.signal();
					resumeSignal.awaitUninterruptibly();
					paused = false;
					dataAvailable.signalAll();
				}
				
				// A track switch made by setStreamBy... takes effect here on the worker thread by
				// rebinding the reader.
				if (streamChanged) {
					streamChanged = false;
					discardBuffers();
					bindStream();
				}
				
				lock.unlock();
				
				// Request item from player
				MediaBuffer item = player.readBuffer();

				FlowControl dataType = item.get(FlowControl.class);
				
				// CANCEL and SKIP items are not queued; the loop goes back to the top to handle
				// any pending flags.
				if (dataType == FlowControl.CANCEL) {
					continue;
				} else if (dataType == FlowControl.SKIP) {
					log.debug("Skip message received [" + dataType + "]");
					continue;
				} 

				// When the queue is full, the worker blocks until a consumer takes a buffer or a
				// discard signals space.
				lock.lock();
				// Protect buffer capacity
				if (getBufferedAmount() >= limit) 
					spaceAvailable.awaitUninterruptibly();
				
				// An item read across a flush, dispose or stream switch is out of date, so it is
				// released instead of queued.
				if (flushRequested || disposed || streamChanged) {
					lock.unlock();
					item.release();
					continue;
				}
				
				currentItem = item;
				
				if (currentItem != null) {
					enqueue(currentItem);
					currentItem = null;
					// With targetLevel -1 any amount is at least the target, so every enqueue
					// wakes consumers. During a fill, consumers are woken once the target is met,
					// find targetLevel 0 and keep waiting.
					if (getBufferedAmount() >= targetLevel) {
						if (targetLevel > 0)
							targetLevel = 0;
						dataAvailable.signalAll();
					}
				}
				
				
				// The EOS buffer is queued above so consumers see it; the flag makes the next pass
				// park the worker.
				if (dataType == FlowControl.EOS) {
					log.debug("EOS received");
					eosReceived = true;
				}
				
				lock.unlock();
			}
		} catch (PipelineException pe) {
			// The failure is stored so that take, tryTake and flush rethrow it, and every waiter
			// is woken.
			log.error("Worker [" + Thread.currentThread().getName() + "] terminated with exception!", pe);
			lock.lock();
			failure = pe;
			dataAvailable.signalAll();
			latch.countDown();
			stopped.signal();
			lock.unlock();
		} finally {
			// workerEnded is set only when the worker exits after dispose; it makes take throw and
			// lets dispose stop waiting.
			lock.lock();
			if (disposed) {
				disposedCond.signalAll();
				workerEnded = true;
			}
			lock.unlock();
		}
	}
	
	/**
	 * Blocks until a buffer is queued, no fill is running and the worker is not paused, and
	 * rethrows a stored worker failure instead of waiting. Each buffer taken frees space for the
	 * worker.
	 */
	public MediaBuffer take() throws InterruptedException {
		lock.lock();
		try {
			if (workerEnded)
				throw new IllegalStateException(this + " has already been disposed");

			while (buffers.isEmpty() || targetLevel != -1 || paused) {
				if (failure != null)
					throw failure;
				dataAvailable.await();
			}
			MediaBuffer buf = dequeue();
			spaceAvailable.signal();
			return buf;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Non-blocking form of take: returns null where take would wait.
	 */
	public MediaBuffer tryTake() {
		lock.lock();
		try {
			// Nothing to hand out while empty, while filling up to a target level or while paused
			if (buffers.isEmpty() || targetLevel != -1 || paused) {
				if (failure != null)
					throw failure;
				return null;
			}
			MediaBuffer buf = dequeue();
			spaceAvailable.signal();
			return buf;
		} finally {
			lock.unlock();
		}
	}
	
	public void setDurationLimit(Timestamp2 limit, CountDownLatch latch) {
		applyLimit(limit.getMillis(), QueueLimit.DURATION, latch);
	}
	
	public void setBufferLimit(int limit, CountDownLatch latch) {
		applyLimit(limit, QueueLimit.NUM_BUFFERS, latch);
	}
	
	/**
	 * Sets a fill target and blocks, ignoring interrupts, until the target is reached, end of
	 * stream arrives or the worker fails.
	 */
	public void setDurationLimitAndWait(Timestamp2 limit) {
		CountDownLatch latch = new CountDownLatch(1);
		setDurationLimit(limit, latch);
		Uninterruptibles.awaitUninterruptibly(latch);
	}
	
	public void setBufferLimitAndWait(int limit) {
		CountDownLatch latch = new CountDownLatch(1);
		setBufferLimit(limit, latch);
		Uninterruptibles.awaitUninterruptibly(latch);
	}
	
	/**
	 * The unit must match the current limit mode and the target must lie in 1..limit. For example,
	 * with a 10-buffer limit, setBufferLimit(12, latch) throws IllegalArgumentException. The first
	 * call also releases the worker's start wait, and clearing paused lets it fill again.
	 */
	private void applyLimit(long requestedLevel, QueueLimit mode, CountDownLatch latch) {
		Preconditions.checkArgument(mode == limitMode, "Illegal unit, was %s but should be %s", mode, limitMode);
		Preconditions.checkArgument(requestedLevel > 0 && requestedLevel <= limit);
		lock.lock();
		if (!started) {
			started = true;
			streamStarted.signal();
		}
		this.targetLevel = requestedLevel;
		this.latch = latch;
		resumeSignal.signal();
		paused = false;
		lock.unlock();
	}
	
	/**
	 * Clears end of stream and pause so that the worker reads again and consumers may take.
	 */
	public void resume() {
		lock.lock();
		eosReceived = false;
		resumeSignal.signal();
		paused = false;
		lock.unlock();
	}
	
	/**
	 * Interrupts the worker's read, drops queued buffers, asks the worker to pause and waits for
	 * its stopped signal. Afterwards the worker stays paused until resume or a new limit. A stored
	 * failure is thrown to the caller.
	 */
	public void flush() {
		lock.lock();
		try {
			player.getStreamReader().interrupt(worker);
			discardBuffers();
			flushRequested = true;
			pauseRequested = true;
			// A parked worker must be woken so it can see the flush flags.
			if (eosReceived || paused)
				resume();
			
			if (failure == null)
				stopped.awaitUninterruptibly();
			
			if (failure != null)
				throw failure;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * The worker rebinds the reader on its next pass, and a read still in progress is then
	 * released rather than queued.
	 */
	public void setStreamByBuffers(MediaTrack stream, int limit) {
		lock.lock();
		
		this.stream = stream;
		this.limitMode = QueueLimit.NUM_BUFFERS;
		this.limit = limit;
		this.streamChanged = true;
		
		discardBuffers();
		
		lock.unlock();
	}
	
	public void setStreamByDuration(MediaTrack stream, Timestamp2 limit) {
		lock.lock();
		
		this.stream = stream;
		this.limitMode = QueueLimit.DURATION;
		this.limit = limit.getMillis();
		this.streamChanged = true;
		
		discardBuffers();
		
		lock.unlock();
	}
	
	/**
	 * Releases every queued buffer and any in-flight item, resets the amount to 0 and wakes a
	 * worker waiting for space.
	 */
	private void discardBuffers() {
		for (MediaBuffer buf : buffers) 
			buf.release();
		clearQueue();
		if (currentItem != null) {
			currentItem.release();
			currentItem = null;
		}
		spaceAvailable.signalAll();
	}
	
	/**
	 * Sets disposed and wakes the worker from every wait it may be in (start, space, pause or end
	 * of stream). It then waits until the worker's finally block confirms the end, unless the
	 * worker has already ended or failed.
	 */
	@Override
	public void dispose() {
		lock.lock();
		try {
			player.getStreamReader().interrupt(worker);
			
			discardBuffers();
			
			disposed = true;
			started = true;
			streamStarted.signal();
			spaceAvailable.signal();
			if (eosReceived || paused)
				resume();
			
			if (!workerEnded && failure == null)
				disposedCond.awaitUninterruptibly();
		} finally {
			lock.unlock();
		}
	}
	
	
	private void enqueue(MediaBuffer buffer) {
		buffers.add(buffer);
		bufferedAmount += measure(buffer);
	}
	
	private MediaBuffer dequeue() {
		MediaBuffer buffer = buffers.poll();
		if (buffer == null) 
			return null;
		
		bufferedAmount -= measure(buffer);
		return buffer;
	}
	
	private void clearQueue() {
		buffers.clear();
		bufferedAmount = 0;
	}
	
	private long getBufferedAmount() {
		return bufferedAmount;
	}
	
	/**
	 * Worked example: in DURATION mode a 40 ms DATA buffer adds 40; in NUM_BUFFERS mode it adds 1;
	 * control buffers such as EOS add 0.
	 */
	private long measure(MediaBuffer buffer) {
		if (buffer.get(FlowControl.class) == FlowControl.DATA) {
			switch (limitMode) {
				case NUM_BUFFERS:
					return 1;
				case DURATION:
					return buffer.getDuration().getMillis();
				default: 
			}
		}
		
		return 0;
	}
}
