package de.lanteno.media.player.osx;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.media.av.time.PlaybackTracker;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

/**
 * Playback clock read from the audio queue's sample time and shifted so counting restarts at the
 * last sync point.
 */
public final class AudioClockSync implements PlaybackTracker {
    private Logger log = LoggerFactory.getLogger(getClass());

    private Lock lock = new ReentrantLock();

    /**
     * Time value the elapsed sample time is added to.
     */
    private TimeValue syncPoint;
    /**
     * Set by <code>setSyncPoint</code>; the next sample time read becomes <code>baseTime</code>.
     */
    private boolean pendingReset;
    /**
     * Sample time at which counting from <code>syncPoint</code> started.
     */
    private double baseTime;
    private AudioQueuePlayer source;
    /**
     * Last sample time read; returned when the current time stamp cannot be read.
     */
    private double lastTime = -1d;
    private boolean stopped;

    public AudioClockSync(AudioQueuePlayer aSource) {
        source = aSource;
    }

    @Override
    public TimeBase getTimeBase() {
        return source.getTimeBase();
    }

    @Override
    public TimeValue getTime() {
        lock.lock();
        // The lock is released before reading the sample time, so the source is queried unlocked.
        if (stopped) {
            lock.unlock();
            return TimeValue.ZERO;
        }
        lock.unlock();
        double currentTime = currentSampleTime();
        // -1 is both the initial lastTime and the value set by setSyncPoint. Until a read
        // succeeds, the sync point itself, or zero, is returned.
        if (currentTime == -1d) {
            /*
             * No sample time available yet.
             */
            lock.lock();
            try {
                return syncPoint != null ? syncPoint : TimeValue.ZERO;
            } finally {
                lock.unlock();
            }
        }
        lock.lock();
        try {
            if (syncPoint != null) {
                if (pendingReset) {
                    pendingReset = false;
                    // The first reading after setSyncPoint becomes the base. With base 1000 and a
                    // reading of 1480, the result is the sync point plus 480 units of getTimeBase().
                    baseTime = currentTime;
                }
                lastTime = currentTime;
                return TimeValue.of((long) (currentTime - baseTime), getTimeBase()).plus(syncPoint);
            }
        } finally {
            lock.unlock();
        }
        // Without a sync point, the raw sample time is returned.
        lastTime = currentTime;
        return TimeValue.of((long) currentTime, getTimeBase());
    }

    private double currentSampleTime() {
        try {
            return source.getCurrentTimeStamp().mSampleTime();
        } catch (Exception ignored) {
        }
        // A failed read reuses the last good value, or -1 when there is none.
        return lastTime;
    }

    void setSyncPoint(TimeValue aValue) {
        log.debug("New syncPoint {}", aValue);
        lock.lock();
        syncPoint = aValue;
        pendingReset = true;
        stopped = false;
        lastTime = -1d;
        lock.unlock();
    }

    @Override
    public boolean isStalled() {
        lock.lock();
        try {
            return stopped;
        } finally {
            lock.unlock();
        }
    }

    public void stop() {
        lock.lock();
        try {
            stopped = true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public TimeValue getSeekTarget() {
        lock.lock();
        try {
            return syncPoint;
        } finally {
            lock.unlock();
        }
    }
}
