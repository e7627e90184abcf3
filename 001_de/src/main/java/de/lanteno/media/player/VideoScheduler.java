/*
 * Paces decoded video frames from the player's video pull worker to its renderer on one scheduler
 * thread. Control methods on other threads set flags under a single lock and interrupt the thread,
 * and the loop in run acts on them between frames. A flush drops state and signals flushDone, a
 * wait parks the thread idle until requestResume, and a hold renders one frame without delay
 * before parking again. Each frame's timestamp goes to the SyncController, which yields the sleep
 * before rendering, and then to the clock and the owner's position listeners. End of stream and a
 * reached pending seek send playback events to the player.
 */
package de.lanteno.media.player;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.PipelineElementException;
import de.lanteno.media.av.pipeline.Resettable;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.StreamPredicates;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.player.osx.OsxCglRenderer;

import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoScheduler implements Disposable, Resettable, Runnable {

    // ---------------------------------------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------------------------------------

    private Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Set when run starts and null until then, so reset and dispose skip interrupting before that.
     */
    private Thread thread;

    private MediaPlayer player;

    private VideoStream videoStream;
    private BasicClock clock;
    /**
     * Yields the delay for each frame against the master clock.
     */
    private SyncController sync;

    private Lock lock = new ReentrantLock();

    private Condition flushDone = lock.newCondition();
    private Condition idleCondition = lock.newCondition();
    private Condition resumeCondition = lock.newCondition();

    private boolean flushRequested;
    private boolean disposed;
    private boolean terminated;
    /**
     * waitRequested asks run to park; idle is true while parked, and idleCondition is signalled
     * each time it becomes true.
     */
    private boolean waitRequested;
    private boolean idle;
    private boolean firstFrame;
    /**
     * holdRequested turns the next resume into a single-frame step; resyncPending marks that frame
     * to render without a sync delay.
     */
    private boolean holdRequested;
    private boolean resyncPending;
    private boolean endOfStream;

    // ---------------------------------------------------------------------------------------------
    // Construction & Initialization
    // ---------------------------------------------------------------------------------------------

    public VideoScheduler(MediaPlayer player) {
        List list = player.filterStreams(StreamPredicates.videoStreams());
        Preconditions.checkArgument(list.size() == 1, "Only one video stream supported.");

        this.player = player;
        this.videoStream = (VideoStream) list.get(0);
        this.clock = new BasicClock(videoStream.getTimeBase());
        this.sync = new SyncController(player, videoStream);

        // Starts with a park pending, so run goes idle until the first requestResume.
        this.firstFrame = true;
        this.waitRequested = true;
        this.idle = true;
    }

    VideoStream getVideoStream() {
        return videoStream;
    }

    // ---------------------------------------------------------------------------------------------
    // Operations
    // ---------------------------------------------------------------------------------------------

    @Override
    public void run() {
        this.thread = Thread.currentThread();
        this.thread.setName("ScheduleVideo");

        MediaBuffer deferredBuffer = null;
        MediaBuffer buffer;

        StreamSink renderer = player.getVideoRenderer();

        // Except with OsxCglRenderer, a buffer returned by poll is shown at once, before the loop
        // first parks.
        if (!(renderer instanceof OsxCglRenderer)) {
            buffer = player.getVideoTask().poll();
            if (buffer != null) {
                TimeValue pts = buffer.getPts();

                clock.setTime(pts);
                player.getDescriptor().notifyPositionChanged(pts, videoStream);

                renderer.pushBuffer(buffer);
                buffer.release();
            }
        }

        try {
            while (true) {
                lock.lock();

                // Loops until no flush is pending, so a flush requested while parked is handled
                // before leaving.
                while (true) {
                    if (flushRequested) {
                        firstFrame = true;
                        flushRequested = false;

                        // A frame held back from an interrupted sleep is dropped by a flush.
                        if (deferredBuffer != null) {
                            deferredBuffer.release();
                            deferredBuffer = null;
                        }

                        flushDone.signal();
                    }

                    if (waitRequested) {
                        waitRequested = false;
                        firstFrame = true;

                        // Go into idle state and wait for a 'resume' signal...

                        idle = true;
                        idleCondition.signalAll();

                        resumeCondition.awaitUninterruptibly();

                        idle = false;

                        // A hold resumes just long enough for one frame: resyncPending skips the
                        // sync delay and waitRequested parks again right after it.
                        if (holdRequested) {
                            // Keep video paused...
                            holdRequested = false;
                            resyncPending = true;
                            waitRequested = true;
                        }
                    }

                    if (!flushRequested) {
                        break;
                    }
                }

                if (disposed) {
                    terminated = true;
                    lock.unlock();
                    return;
                }

                lock.unlock();

                try {
                    // A frame deferred by an interrupted sleep is shown before a new one is taken.
                    buffer = deferredBuffer != null ? deferredBuffer : player.getVideoTask().take();
                    deferredBuffer = null;
                } catch (InterruptedException e) {
                    // Interrupts from control methods land here; continuing rechecks the flags
                    // under the lock.
                    continue;
                } catch (PipelineElementException e) {
                    // Waiters on idle and flush are woken, so awaitIdle and reset do not block on
                    // a thread that has stopped.
                    logger.warn("Pipeline failed, terminating video scheduler");
                    lock.lock();
                    terminated = true;
                    idleCondition.signalAll();
                    flushDone.signalAll();
                    lock.unlock();
                    return;
                }

                // Handle special flow control messages...

                FlowControl flowControl = buffer.getMetadata(FlowControl.class);
                // End of stream parks the scheduler and sets endOfStream before EOM is reported,
                // so the player's isFinished sees it.
                if (flowControl == FlowControl.EOS) {
                    lock.lock();
                    waitRequested = true;
                    endOfStream = true;
                    lock.unlock();

                    player.handleEvent(PlaybackEvent.EOM);

                    continue;
                }

                TimeValue pts = buffer.getPts();

                // An indefinite pts is passed as null; the returned time is the one used for the
                // clock and position updates.
                TimeValue lastPlaybackTimeSample = sync.updateVideoTime(pts.isIndefinite() ? null : pts);

                lock.lock();

                if (!resyncPending) {
                    lock.unlock();

                    // firstFrame is true for the first frame after a park or flush, is passed to
                    // syncDiff, and is then cleared.
                    TimeValue delay = sync.syncDiff(firstFrame);
                    if (firstFrame) {
                        firstFrame = false;
                    }

                    long delayMillis = delay.toMillis();
                    // A negative delay means the frame is late; it is logged and shown at once.
                    if (delayMillis < 0) {
                        logger.debug("Video frame should have been displayed " + delayMillis + "ms ago.");
                    }

                    try {
                        if (delayMillis > 0) {
                            Thread.sleep(delayMillis);
                        }
                    } catch (InterruptedException e) {
                        // If a flush, dispose or park is pending, the frame is skipped, and for a
                        // park it is kept as deferredBuffer for the next resume. Otherwise the
                        // frame is shown early.
                        lock.lock();
                        if (flushRequested || disposed || waitRequested) {
                            if (waitRequested) {
                                // retain keeps a reference for deferredBuffer while this pass
                                // releases its own.
                                deferredBuffer = buffer.retain();
                            }
                            lock.unlock();
                            buffer.release();
                            continue;
                        } else {
                            lock.unlock();
                        }
                    }

                    if (logger.isTraceEnabled()) {
                        logger.trace("Video: " +lastPlaybackTimeSample.getSeconds() + ", Master: " +sync.getMasterClock().getTime().getSeconds() + ", sync: " + delay.getSeconds());
                    }
                } else {
                    // A hold frame renders immediately, with no sync delay.
                    resyncPending = false;

                    lock.unlock();
                }

                clock.setTime(lastPlaybackTimeSample);
                player.getDescriptor().notifyPositionChanged(lastPlaybackTimeSample, videoStream);

                try {
                    renderer.pushBuffer(buffer);
                } finally {
                    buffer.release();
                }

                // Once the rendered time reaches the pending seek target, audio is paused, the
                // target cleared, the scheduler parked and EOR sent. For example, a 10 s target
                // stops at the first frame at 10 s or later.
                TimeValue pendingSeekTime = player.getPendingSeek();
                if (pendingSeekTime != null) {
                    if (lastPlaybackTimeSample.compare(pendingSeekTime) >= 0) {
                        PlayerControl audioOutput = player.getAudioOutput();
                        if (player.hasAudio() && audioOutput != null) {
                            audioOutput.pause();
                        }

                        player.setPendingSeek(null);

                        lock.lock();
                        waitRequested = true;
                        lock.unlock();

                        player.handleEvent(PlaybackEvent.EOR);
                    }
                }
            }
        } finally {
            if (deferredBuffer != null) {
                deferredBuffer.release();
            }
        }
    }

    public BasicClock getClock() {
        return clock;
    }

    /**
     * Returns at once if idle or terminated. Otherwise it requests a park, interrupts any sleep or
     * take, and blocks until run signals idle.
     */
    public void awaitIdle() {
        lock.lock();

        if (idle || terminated) {
            lock.unlock();
            return;
        }

        waitRequested = true;
        if (thread != null) {
            thread.interrupt();
        }

        idleCondition.awaitUninterruptibly();

        lock.unlock();
    }

    public boolean isIdle() {
        lock.lock();

        try {
            return idle;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Clears a pending park and signals only if the thread is already parked; a running thread
     * simply keeps going.
     */
    public void requestResume() {
        lock.lock();

        waitRequested = false;

        if (idle) {
            resumeCondition.signal();
        }

        lock.unlock();
    }

    /**
     * Steps exactly one frame: parks the thread, sets a hold, resumes, and waits for it to park
     * again after rendering. It does nothing after end of stream or termination. The reentrant
     * lock allows the nested awaitIdle and requestResume, and each condition wait releases it
     * fully.
     */
    public void holdAndWait() {
        lock.lock();

        if (endOfStream || terminated) {
            lock.unlock();
            return;
        }

        if (!idle) {
            this.awaitIdle();
        }

        holdRequested = true;

        this.requestResume();

        idleCondition.awaitUninterruptibly();

        lock.unlock();
    }

    public boolean isEndOfStream() {
        lock.lock();

        try {
            return endOfStream;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Requests a flush, clears any hold and endOfStream, and blocks until run has handled the
     * flush. A parked thread is woken with waitRequested set, so it flushes and parks again.
     */
    @Override
    public void reset() {
        lock.lock();

        try {
            if (terminated) {
                return;
            }

            flushRequested = true;
            holdRequested = false;
            endOfStream = false;

            if (idle) {
                waitRequested = true;
                resumeCondition.signal();
            }

            // Before run() has started there is no thread; run() handles the flush when it starts.
            if (thread == null) {
                return;
            }
            thread.interrupt();

            flushDone.awaitUninterruptibly();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Does not wait: requestResume wakes a parked thread and interrupt breaks a sleep or take,
     * then run sees disposed, marks terminated and returns.
     */
    @Override
    public void dispose() {
        lock.lock();

        if (logger.isDebugEnabled()) {
            logger.debug("Disposing");
        }

        disposed = true;

        this.requestResume();

        if (thread != null) {
            thread.interrupt();
        }

        lock.unlock();
    }
}
