/*
 * Merges the StreamWorker queues into one timestamp-ordered run of writes. writeLoop runs on the
 * calling thread, peeks every worker, writes the earliest frame through the muxer and releases it.
 * It ends when no worker has frames, on interrupt, or by throwing when a worker failed; stop
 * interrupts it and waits until it has cancelled all workers.
 */
package de.lanteno.ffmpeg.encoder;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.common.Timestamp2;

import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;

public class WriteWorker implements Callable {
    
    final Muxer muxer;
    
    final private Lock lock;
    private Condition finished;
    
    private Thread thread;
    
    private boolean done;
    
    public WriteWorker(Muxer muxer) {
        this.muxer = muxer;
        lock = new ReentrantLock();
        this.finished = lock.newCondition();
    }
    
    /**
     * Needs writeLoop to have started, since that sets thread; returns at once if the loop has
     * ended, otherwise interrupts it and waits on finished.
     */
    public void stop() {
        Preconditions.checkNotNull(thread, "Not yet started!");
        lock.lock();
        if (done) {
            lock.unlock();
            return;
        }
        thread.interrupt();        
        finished.awaitUninterruptibly();
        lock.unlock();
    }
    
    @SneakyThrows
    public Void writeLoop() {
        thread = Thread.currentThread(); 
        thread.setName("Muxer WriteWorker");
        
        try {
            while (true) {
                StreamWorker nextWorker = null;
                
                Timestamp2 nextTs = Timestamp2.POS_INFINITY;
                
                // pick the worker whose next frame has the earliest timestamp
                for (StreamWorker candidate : muxer.workers) {
                    Timestamp2 candidateTs = null;
                    
                    // Restores the interrupt flag and stops scanning; any frame found so far is
                    // still written, and the loop then returns at the interrupt check.
                    try {
                        candidateTs = candidate.peekTimestamp();
                    } catch (InterruptedException e) {
                        thread.interrupt();
                        break;
                    }
                    
                    // Any failed worker aborts writing, also one that failed while peeked.
                    // @SneakyThrows lets this checked Exception leave writeLoop.
                    if (candidate.isFailed()) {
                        throw new Exception("StreamWorker failed!");
                    }
                    
                    if (candidateTs.isBefore(nextTs)) {
                        nextTs = candidateTs;
                        nextWorker = candidate;
                    }
                }
                
                // nextWorker stays null when no candidate ranked before POS_INFINITY, so the loop
                // ends normally.
                if (nextWorker == null) {
                    muxer.getDelay();
                    
                    return null;
                }
                
                MediaBuffer frame = nextWorker.pollFrame();
                
                // The frame is released whether or not the write succeeds; an interrupted channel
                // write leaves the interrupt flag set, so the check below ends the loop.
                try {
                    muxer.writeFrame(frame);
                } catch (ClosedByInterruptException e) {
                    // interrupted while writing, the loop ends below
                } finally {
                    frame.release();
                }
                
                if (thread.isInterrupted()) {
                    return null;
                }
            }
        } finally {
            // Cancels the workers so none stays blocked on a full queue, then marks done and wakes
            // a waiting stop.
            muxer.log.debug("WriteWorker terminating");
            
            muxer.workers.forEach(StreamWorker::cancel);
            
            lock.lock();
            this.done = true;
            this.finished.signalAll();
            lock.unlock();
        }
    }
    
    @Override
    public Object call() {
        return writeLoop();
    }
}
