/*
 * Reads buffers from the muxer on its own thread and keeps them in a bounded queue for the write
 * loop. run drops SKIP frames, stops at CANCEL or once every track has sent EOS, and checks and
 * queues data frames. The writer calls peekTimestamp to wait for and inspect the head frame, then
 * pollFrame to take it. One ReentrantLock guards the queue and the done, cancelled, failed and
 * disposed flags.
 */
package de.lanteno.ffmpeg.encoder;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.Sample;
import de.lanteno.media.av.pipeline.flow.FlowControl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class StreamWorker implements Disposable, Runnable {
    
    final Muxer muxer;
    
    /**
     * notEmpty wakes peekTimestamp, notFull wakes run when space frees or on cancel, and exited
     * wakes cancel once run has ended.
     */
    private Lock lock;
    private Condition notEmpty;
    private Condition notFull;
    private Condition exited;
    
    private boolean done;
    private boolean cancelled;
    private boolean disposed;
    private boolean failed;

    private MediaTrack[] sources;
    /**
     * Tracks that have sent EOS; run ends when its size equals the number of sources, so a
     * repeated EOS from one track counts once.
     */
    private Set<MediaTrack> finishedSources;
    
    private Thread thread;

    private Queue<MediaBuffer> buffered;
    
    /**
     * run waits for a poll once the queue holds more than 20 frames.
     */
    private int capacity;
    
    public StreamWorker(Muxer muxer, List<MediaTrack> sources) {
        this.muxer = muxer;
        this.lock = new ReentrantLock();
        this.notEmpty = lock.newCondition();
        this.notFull = lock.newCondition();
        this.exited = lock.newCondition();
        this.finishedSources = new HashSet<>();
        this.buffered = new LinkedList<>();
        this.capacity = 20;
        
        this.sources = sources.toArray(new MediaTrack[sources.size()]);
    }
    
    public StreamWorker(Muxer muxer, MediaTrack... sources) {
        this.muxer = muxer;
        this.lock = new ReentrantLock();
        this.notEmpty = lock.newCondition();
        this.notFull = lock.newCondition();
        this.exited = lock.newCondition();
        this.finishedSources = new HashSet<>();
        this.buffered = new LinkedList<>();
        this.capacity = 20;
        this.sources = sources;
    }

    public boolean isFailed() {
        lock.lock();
        try {
            return this.failed;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Takes the head frame without waiting, and wakes run if it waits for space; returns null on
     * an empty queue.
     */
    public MediaBuffer pollFrame() {

        lock.lock();
        
        try {
            MediaBuffer frame = buffered.poll();
            
            if (frame != null) {
                this.notFull.signalAll();
            }
            
            return frame;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Blocks until a frame is queued or run has ended. An empty queue after the end yields
     * POS_INFINITY, so the writer treats this worker as drained; otherwise the head frame's DTS,
     * or its PTS when the DTS is undefined, is returned without removing the frame.
     */
    public Timestamp2 peekTimestamp() throws InterruptedException {

        lock.lock();
        
        try {
            
            if (disposed) {
                throw new IllegalStateException("Worker is already disposed!");
            }
            
            while (buffered.isEmpty() && !done) {
                notEmpty.await();
            }
            
            MediaBuffer frame = buffered.peek();
            
            if (frame == null) {
                return Timestamp2.POS_INFINITY;
            }
            
            Timestamp2 timestamp = frame.get(Sample.class).getDts();
            
            if (timestamp.isUndefined()) {
                timestamp = frame.getPts();
            }
            
            return timestamp;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Does nothing once run has finished. Otherwise unregisters the thread, wakes run and any
     * peekTimestamp caller, sets cancelled and waits without reacting to interrupts until run
     * signals exit; the wait releases the lock so run can finish.
     */
    public void cancel() {
        lock.lock();
    
        try {
            if (done) {
                return;
            }
            
            muxer.getStreamControl().unregister(this.thread);

            notFull.signalAll();
            notEmpty.signalAll();
            
            cancelled = true;
            
            exited.awaitUninterruptibly();
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Allowed only after run has ended; marks the worker so later peekTimestamp calls throw, then
     * releases every frame still queued.
     */
    @Override
    public void dispose() {
        lock.lock();
    
        try {
            if (!done) {
                throw new IllegalStateException("Worker ist still running!");
            }
            this.disposed = true;
        } finally {
            lock.unlock();
        }
        buffered.forEach(MediaBuffer::release);
        buffered.clear();
    }
    
    /**
     * Accepts only DATA frames with a defined DTS or PTS; a failing check throws
     * IllegalArgumentException, which run catches and records as failed.
     */
    private void validateFrame(MediaBuffer frame) {

        FlowControl flow = frame.get(FlowControl.class);

        Preconditions.checkArgument(flow == FlowControl.DATA, "Unexpected flow control {}", flow);

        Sample sample = frame.get(Sample.class);

        Preconditions.checkArgument(sample.getDts().isDefined() ||
                sample.getPts().isDefined(), "Invalid timestamp value");
    }

    @Override
    public void run() {
        if (done) {
            throw new IllegalStateException("Worker cannot be restarted!");
        }
        
        StringBuilder name = new StringBuilder("Muxer StreamWorker");
        name.append(" - ");
        name.append(Arrays.asList(sources)
                .stream()
                .map(e -> e.getMediaType().getLetter() + "" + e.getIndex())
                .collect(Collectors.joining(":")));
        
        thread = Thread.currentThread(); 
        thread.setName(name.toString());
        
        muxer.log.debug("Starting {}", name.toString());
        
        if (sources.length > 0) {
            muxer.getStreamControl().register(sources);
        }
        
        try {

            for (;;) {

                MediaBuffer frame = muxer.nextBuffer();
                
                FlowControl flowControl = frame.get(FlowControl.class);
                
                if (flowControl == FlowControl.SKIP) continue;
                
                if (flowControl == FlowControl.CANCEL) {
                    return;
                }
                
                if (flowControl == FlowControl.EOS) {
                    MediaTrack element = frame.get(MediaTrack.class);
                    finishedSources.add(element);
                    
                    if (sources.length == finishedSources.size()) {
                        return; // all sources done
                    }
                    continue;
                }
                
                validateFrame(frame);
                
                lock.lock();
                
                if (buffered.size() > capacity) {
                    notFull.awaitUninterruptibly();
                }
                
                // The frame is released here because it never enters the queue, and dispose
                // releases only queued frames.
                if (cancelled) {
                    lock.unlock();
                    frame.release();
                    return;
                }
                
                buffered.offer(frame);
                
                notEmpty.signalAll();
                
                lock.unlock();
            }
        } catch (Exception e) {
            // Any exception, including a failed frame check, ends the loop and sets failed, which
            // the write loop checks after each peek.
            muxer.log.error(thread.getName() + " terminated by error", e);
            
            lock.lock();
            this.failed = true;
            lock.unlock();
        } finally {
            muxer.log.debug(thread.getName() + " stopping");
            
            // Runs on every exit: setting done and signalling exited frees a waiting cancel, and
            // signalling notEmpty lets peekTimestamp return POS_INFINITY once the queue drains.
            lock.lock();
            this.done = true;
            this.exited.signalAll();
            notEmpty.signalAll();
            lock.unlock();
        }
    }

}
