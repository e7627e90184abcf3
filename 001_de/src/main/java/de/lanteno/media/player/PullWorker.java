package de.lanteno.media.player;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.PipelineElementException;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PullWorker pulls buffers from the media player and keeps them queued.
 * The queue limit is given either as a number of buffers or as a duration.
 * 
 */
public class PullWorker implements Disposable, Runnable {

    private Logger logger = LoggerFactory.getLogger(getClass());
    private Queue<MediaBuffer> queue = new LinkedList<>();
    private long queuedAmount;  // counts duration in milliseconds, or number of buffers
    /**
     * Selects what queuedAmount and bufferLimit count; seek requests must use the same unit.
     */
    private BufferUnit unit;
    /**
     * The read-ahead limit, in the same unit: buffers, or milliseconds when given as a duration.
     */
    private long bufferLimit;

    private ReentrantLock lock = new ReentrantLock();
    private Condition workAvailable = lock.newCondition();
    private Condition readySignal = lock.newCondition();
    private Condition resumeSignal = lock.newCondition();
    private Condition spaceFreed = lock.newCondition();
    private Condition spaceAvailable = lock.newCondition();
    private boolean flushRequested;
    private boolean waiting;
    private boolean seekRequested;
    private boolean eosReceived;
    private boolean disposed;
    private Condition disposedSignal = lock.newCondition();
    private boolean isDisposed;
    private boolean started;
    private long seekTarget = -1;	// seeking target positive or 0. -1 used as flag that seeking is not active.
    /**
     * Latch of the latest seek. It is counted down once the target is reached, at EOS or when the
     * thread ends, and then cleared.
     */
    private CountDownLatch pendingLatch;

    private MediaPlayer owner;
    private Thread worker;
    private Stream2 stream;
    private boolean streamChanged;

    private MediaBuffer pendingBuffer;
    private PipelineElementException failure;	// allow to handle exception in take(), poll() and flush()
    

    /**
     * Creates a worker for pulling buffers of the provided stream.
     * @param stream the stream from which to pull
     * @param bufferLimit maximum number of buffers to read ahead.
     */
    public PullWorker(MediaPlayer owner, Stream2 stream, int bufferLimit) {
        this.owner = owner;
        this.stream = stream;
        this.unit = BufferUnit.NUM_BUFFERS;
        this.bufferLimit = bufferLimit;
    }

    /**
     * Creates a worker for pulling buffers of the provided stream.
     * @param stream the stream from which to pull
     * @param duration maximum amount of media to read ahead, as a duration.
     */
    public PullWorker(MediaPlayer owner, Stream2 stream, TimeValue duration) {
        this.owner = owner;
        this.stream = stream;
        this.unit = BufferUnit.DURATION;
        this.bufferLimit = duration.toMillis();
    }
    
    public Stream2 getStream() {
    	return stream;
    }

    /**
     * Selects the stream for this thread in the pipeline and names the thread after the media type and track
     * id; it runs again after a stream change.
     */
    private void updateThreadName() {
    	owner.getPipeline().addInputs(stream);
    	if(worker == null) {
    		worker = Thread.currentThread();
    	}
    	worker.setName("PullWorker(" + stream.getMediaType() + ":" + stream.getTrackId() + ")");
    }
    
    @Override public void run() {
    	Preconditions.checkNotNull(stream, "No stream available. Call setStream(Stream) before starting worker");
    	
    	// first run, wait for resume
    	updateThreadName();
    	// The thread parks here until resume() or the first seek sets started, so nothing is
    	// pulled before playback is requested.
    	lock.lock();
    	if(started == false && disposed == false) {
    		workAvailable.awaitUninterruptibly();   
    	}
    	lock.unlock();

    	// main loop
    	try {
    		while(true) {
        		lock.lock();
        		// handle disposal of player 
    			if(disposed) {
        			lock.unlock();
    				return;
    			}
    			        		
    			// handle EOS, pause worker until resumed
    			if(this.eosReceived) {
    				// At EOS the pending seek ends, a waiting flush() is released and the thread
    				// parks until resume or seek clears the flag.
    				logger.debug("EOS handled, waiting for resume");
    				seekTarget = -1;
    				if(pendingLatch != null) {
    					pendingLatch.countDown();
    					pendingLatch = null;
    				}
    				readySignal.signal();
    				resumeSignal.awaitUninterruptibly();
    				spaceFreed.signalAll();
    			}

    			// handle seek start (make sure flush has been processed)
    			if(this.seekRequested) {
    				seekRequested = false;
    				seekTarget = 0;
    			}
    			
    			// check seek value
    			if(seekTarget == 0 || eosReceived) {
    				seekTarget = -1;
    				spaceFreed.signalAll();
    				if(pendingLatch != null) {
    					pendingLatch.countDown();
    					pendingLatch = null;
    				}
    			}
    			
    			// handle flush
    			if(flushRequested) {
    				// Flush handshake: tell flush() the request was seen, then park until a resume
    				// or a seek.
    				flushRequested = false;
    				waiting = true;
    				readySignal.signal();
        			// wait for seek signal
    				resumeSignal.awaitUninterruptibly();
    				waiting = false;
    				spaceFreed.signalAll();
    			}

    			// stream change requested. clear old buffers out
    			if(streamChanged) {
    				streamChanged = false;
    				clearBuffers();
    				updateThreadName();
    			}
    			lock.unlock();

    			// retrieve the next media buffer
    			MediaBuffer buffer = owner.getBuffer();
    			FlowControl flowControl = buffer.getMetadata(FlowControl.class);
                if(flowControl == FlowControl.CANCEL) {
                	continue; // cancels everything, nothing to check or do
                } else if(flowControl == FlowControl.SKIP) {
                	logger.debug("Skip message received [" + flowControl + "]");
                	continue;
                }
                
                // check if enough data is stored
    			lock.lock();
    			// Blocks once the limit is reached. dequeue callers, clearBuffers and dispose
    			// signal spaceAvailable.
    			if(getQueuedAmount() >= bufferLimit) {
    				spaceAvailable.awaitUninterruptibly();
    			}
    			
    			
    			if(seekRequested || disposed || streamChanged) {
    				// new flush or seek request or disposal came while buffering
    				lock.unlock();
    				buffer.release();	// release unused buffer
    				continue;
    			}
    			
                this.pendingBuffer = buffer;	// put in private field so it can be released if necessary
            	if(pendingBuffer != null) {
            		enqueue(pendingBuffer);
            		pendingBuffer = null; // unset private field as it was "handed over" to queue
            		// With no seek active, seekTarget is -1, so every enqueue wakes consumers.
            		// During a seek they wake only once the queued amount reaches the target.
            		if(getQueuedAmount() >= seekTarget) {
            			if(seekTarget > 0) {
            				// mark seek target as reached
            				seekTarget = 0;
            			}
    					spaceFreed.signalAll();
    				}
            	}

    			// handle end of stream processing
    			if(flowControl == FlowControl.EOS) {
    				// The EOS buffer has already been queued so consumers receive it; the next
    				// loop pass parks the thread.
    				logger.debug("EOS received");
    				eosReceived = true;
    				lock.unlock();
    				continue;
    			}
    			lock.unlock();
    		} // end while true
    	} catch(PipelineElementException ex) {
    		// The failure is stored so take(), poll() and flush() rethrow it on their own threads;
    		// blocked callers are woken to see it.
    		logger.error("Worker [" + Thread.currentThread().getName() + "] terminated with exception!", ex);
    		lock.lock();
    		failure = ex;
    		spaceFreed.signalAll();
    		readySignal.signal();
    		lock.unlock();
    	} finally {
    		// Always runs when the thread ends. It marks the worker disposed, wakes dispose() and
    		// releases any seek latch.
    		lock.lock();
    		disposedSignal.signalAll();
    		isDisposed = true;
    		spaceFreed.signalAll();
    		if(pendingLatch != null) {
    			pendingLatch.countDown();
    			pendingLatch = null;
    		}
        	lock.unlock();
    	}
    }


    /**
     * Blocks until data is available. Throws an IllegalStateException if
     * this PullWorker has already been disposed.
     */
    public MediaBuffer take() throws InterruptedException {
        // Waits while the queue is empty, a seek is still filling or a flush has paused the
        // worker. Each take frees space, so the puller is signalled.
        lock.lock();
        try {
            if(isDisposed) {
                throw new IllegalStateException(this + " has already been disposed");
            }
            while (queue.isEmpty() || seekTarget != -1 || waiting) {
            	if(failure != null) throw failure;	// throw failure at waiting location, not somewhere else
            	if(isDisposed) {
            		throw new IllegalStateException(this + " has already been disposed");
            	}
                spaceFreed.await();
            }
            final MediaBuffer buffer = dequeue();

            spaceAvailable.signal(); // signal to decoder during dequeue
            return buffer;
        } finally {
            lock.unlock();
        }
    }


    /**
     * Retrieves a sample from the sample queue, returns null if none is available
     * @return a sample from the queue or null if the queue is currently empty
     */
    public MediaBuffer poll() {
        lock.lock();
        try {
        	// Same conditions as take(), but returns null instead of waiting. A stored failure is
        	// thrown rather than returning null.
        	if(queue.isEmpty() || seekTarget != -1 || waiting) {
        		// sample will be pending or technically none ready anymore
        		if(failure != null) throw failure; // throw, don't return
        		return null;
        	}
            final MediaBuffer buffer = dequeue();
            spaceAvailable.signal(); // signal to decoder on poll
            return buffer;
        } finally {
            lock.unlock();
        }
    }


    /**
     * Requests buffering of at least the given duration. The latch is
     * counted down once the target has been reached.
     * @param duration the duration to buffer
     */
    public void seekToTime(TimeValue duration, CountDownLatch latch) {
    	doSeek(duration.toMillis(), BufferUnit.DURATION, latch);
    }

    /**
     * Requests buffering of at least the given number of buffers. The latch
     * is counted down once the target has been reached.
     * @param numberOfBuffers the number of buffers to buffer
     */
    public void seekToBuffers(int numberOfBuffers, CountDownLatch latch) {
    	doSeek(numberOfBuffers, BufferUnit.NUM_BUFFERS, latch);
    }

    private void doSeek(long target, BufferUnit unit, CountDownLatch latch) {
    	Preconditions.checkArgument(unit == this.unit, "Illegal unit, was %s but should be %s", unit, this.unit);
    	// The target must lie in (0, bufferLimit]. Pulling blocks at the limit, so a larger target
    	// would never be reached.
    	Preconditions.checkArgument(target > 0 && target <= bufferLimit);
    	lock.lock();
    	try {
    		// If enough is already queued, or the thread is gone, the latch is counted down at
    		// once and no seek starts.
    		if(getQueuedAmount() >= target || isDisposed) {
    			// count down latch for every unprocessed seek request
    			latch.countDown();
    			return;
    		}
    		// check started state of the worker thread
    		if(started == false) {
    			// wait for resume
    			started = true;
    			workAvailable.signal();
    		}
    		
    		if(this.pendingLatch != null) {
    			this.pendingLatch.countDown();	// superseded seek request
    		}
    		this.seekTarget = target;
    		this.pendingLatch = latch;	// will be counted down once reached (does not reset values)
    		this.eosReceived = false;	// reset EOS to continue main loop in worker thread
    		resumeSignal.signal();
    		waiting = false;
    	} finally {
    		lock.unlock();
    	}
    }

    /**
     * Resumes pull worker from flushed or paused state.
     */
    public void resume() {
    	// Starts the thread on first use and releases a wait at EOS or after a flush.
    	lock.lock();
    	if(started == false) {
    		// wait for resume
    		started = true;
    		workAvailable.signal();
    	}
    	eosReceived = false;	// reset EOS to continue main loop in worker thread
    	resumeSignal.signal();
    	waiting = false;
		lock.unlock();
    }
    
    /**
     * Flushes the queue (dropping timestamped buffers) and pauses the PullWorker thread.
     */
    public void flush() {
        // Drops queued buffers, then blocks until the worker acknowledges the flush. A failure
        // stored by the worker is rethrown here.
        lock.lock();
        try {
        	// no operation if rendering worker is already stopped
            if(isDisposed) {
            	return;
            }
            owner.getPipeline().runInThread(worker);

            clearBuffers();
            if(started == false) {
            	return;	// worker has not started pulling yet, nothing to acknowledge
            }
            seekRequested = true;
            this.flushRequested = true;
            
            // resume data worker thread (potentially will continue waiting until data becomes available)
            if(this.eosReceived || this.waiting) {
            	resume();
            }
            
            readySignal.awaitUninterruptibly(); // wait until processing has completed in thread
            
            if(failure != null) {
            	throw failure;
            }
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Changes the queue and the maximum limit of the buffer in count modus.
     * This method can be used to switch streams while running the worker.
     * @param amountOfBuffers the amount of buffers to queue up
     */
    public void setStreamBuffers(Stream2 stream, int amountOfBuffers) {
    	// Old buffers are released at once; the worker clears again and renames its thread when it
    	// sees streamChanged.
    	lock.lock();
    	this.stream = stream;
    	this.unit = BufferUnit.NUM_BUFFERS;
    	this.bufferLimit = amountOfBuffers;
		this.streamChanged = true;
    	clearBuffers();
    	lock.unlock();
    }
    
    /**
     * Changes the queue and the maximum limit of the buffer in duration modus.
     * This method can be used to switch streams while running the worker.
     * @param duration the minimum duration to queue up
     */
    public void setStreamDuration(Stream2 stream, TimeValue duration) {
    	lock.lock();
    	this.stream = stream;
    	this.unit = BufferUnit.DURATION;
    	this.bufferLimit = duration.toMillis();
		this.streamChanged = true;
    	lock.unlock();
    }

    /**
     * Stops the worker thread and waits for its termination.
     */
    @Override public void dispose() {
        // Sets disposed and wakes every wait the worker can be in. It then blocks until run()
        // reports termination, unless the worker has already ended or failed.
        lock.lock();
        try {
        	owner.getPipeline().runInThread(worker);
            // interrupt "main loop"/worker thread
            clearBuffers();
            disposed = true;
            spaceAvailable.signal();
            readySignal.signal();
            workAvailable.signal();
            if(this.eosReceived || this.waiting) {
            	resume();	// resume working
            }

            // wait for thread to inform about completion
        	if(!isDisposed && failure == null) {
        		disposedSignal.awaitUninterruptibly();	// wait for termination of worker thread
        	}
        } finally {
            lock.unlock();
        }
    }


    /*
     * -----------------------------------
     * Sample queue access methods
     * -----------------------------------
     */

    private void enqueue(MediaBuffer sample)  {
        // Non-data buffers add 0, so flow-control buffers never count against the limit.
        queue.add(sample);
        queuedAmount += sizeOf(sample);
    }

    private MediaBuffer dequeue() {
        MediaBuffer buffer = queue.poll();
        if(buffer == null) {
            return null;
        }
        queuedAmount -= sizeOf(buffer);
        return buffer;
    }

    private void clearQueue() {
        queue.clear();
        queuedAmount = 0;
    }
    
    private long getQueuedAmount() {
    	return this.queuedAmount;
    }
    
    /**
     * Releases every queued buffer and the pending one, then wakes the puller because the queue is
     * now empty.
     */
    private void clearBuffers() {
    	for (MediaBuffer buffer : queue) {
    		buffer.release();
    	}
    	clearQueue();	    		
    	// clear pending buffer
    	if(pendingBuffer != null) {
    		pendingBuffer.release();
    		pendingBuffer = null;
    	}
    	spaceAvailable.signalAll();
    }
    
    /**
     * Example: in DURATION mode a 40 ms data buffer adds 40, and an EOS buffer adds 0.
     */
    private long sizeOf(MediaBuffer buffer) {
    	if (buffer.getMetadata(FlowControl.class) != FlowControl.DATA) {
            return 0;	// no time consumed by non-data buffer
        }

        long size = 0;
        switch(unit) {
        case NUM_BUFFERS: size = 1; break;
        case DURATION: size = buffer.getDuration().toMillis(); break;
        default: break;
        }
        
        return size;
    }
}
