/*
 * Converts the audio queue player's running sample time into playback timestamps anchored at a
 * sync point. setSyncPoint stores the anchor and marks a pending sync. The next reading of
 * nextSyncPoint takes the current sample time as base, so timestamps start at the sync point and
 * advance by elapsed samples in the player's clock. When the sample time cannot be read, the last
 * one seen is reused. stop makes nextSyncPoint return zero until a new sync point is set. A single
 * lock guards the shared fields.
 */
package de.lanteno.media.player.osx;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.SyncSource;
import de.lanteno.media.av.common.Timestamp2;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PlayerSyncClock implements SyncSource {

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    private Lock lock;
    private Logger logger;

    private AudioQueuePlayer player;
    private double baseTime;
    /**
     * -1 marks that no sample time has been read since construction or the last setSyncPoint.
     */
    private double lastTime = -1;
    private Timestamp2 syncPoint;
    private boolean pendingSync;
    private boolean stopped;

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    public PlayerSyncClock(AudioQueuePlayer player) {
        this.logger = LoggerFactory.getLogger(getClass());
        this.lock = new ReentrantLock();
        this.player = player;
    }

    // -------------------------------------------------------------------------
    // Methods
    // -------------------------------------------------------------------------

    @Override
    public TimeBase getClock() {
        return player.getClock();
    }

    @Override
    public Timestamp2 nextSyncPoint() {
        lock.lock();
        if (stopped) {
            lock.unlock();
            return Timestamp2.ZERO;
        }
        lock.unlock();

        double sampleTime = readSampleTime();
        // A failed read with no earlier sample returns the sync point itself, or zero if none was
        // set.
        if (sampleTime == -1) {
            lock.lock();
            try {
                return syncPoint != null ? syncPoint : Timestamp2.ZERO;
            } finally {
                lock.unlock();
            }
        }

        lock.lock();
        try {
            if (syncPoint != null) {
                // Example: sync point 1000 ticks, first reading 500 becomes the base and gives
                // 1000; a later reading 800 gives 1300.
                if (pendingSync) {
                    pendingSync = false;
                    baseTime = sampleTime;
                }
                lastTime = sampleTime;
                return Timestamp2.ofTicksIn((long) (sampleTime - baseTime), getClock()).plus(syncPoint);
            }
        } finally {
            lock.unlock();
        }

        lastTime = sampleTime;
        // With no sync point the raw sample time is returned directly as ticks.
        return Timestamp2.ofTicksIn((long) sampleTime, getClock());
    }

    private double readSampleTime() {
        try {
            return player.getCurrentTimeStamp().mSampleTime();
        } catch (Exception ex) {
            // fall back to the last known sample time
        }
        return lastTime;
    }

    void setSyncPoint(Timestamp2 ts) {
        logger.debug("New syncPoint {}", ts);
        lock.lock();
        this.syncPoint = ts;
        pendingSync = true;
        stopped = false;
        // Resetting lastTime keeps samples read before the new sync point from being reused as
        // fallback.
        lastTime = -1;
        lock.unlock();
    }

    public boolean isStopped() {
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
    public Timestamp2 currentSyncPoint() {
        lock.lock();
        try {
            return syncPoint;
        } finally {
            lock.unlock();
        }
    }

}
