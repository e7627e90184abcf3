/*
 * Reports a WasapiPlayer's playback position as a PlaybackTracker, with reads guarded by a lock.
 * The volatile stopped flag is set by stop and cleared by restart; while it is set, getTime
 * returns zero and isStalled returns true. Otherwise the last good position is cached, so a failed
 * or invalid query repeats it.
 */
package de.lanteno.media.player.windows;

import de.lanteno.media.av.time.PlaybackTracker;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class ThreadSafeState implements PlaybackTracker {

  private Lock lock = new ReentrantLock();
  private WasapiPlayer owner;
  private TimeValue cachedState = TimeValue.ZERO;
  private volatile boolean stopped;

  ThreadSafeState(WasapiPlayer owner) {
    this.owner = owner;
  }

  @Override
  public TimeBase getTimeBase() {
    return null;
  }

  @Override
  public TimeValue getTime() {
    lock.lock();
    try {
      if (stopped) {
        return TimeValue.ZERO;
      }
      // queryState turns a thrown exception into the cached value, and INVALID is replaced here,
      // so the cache only takes valid readings.
      TimeValue result = queryState();
      if (result == TimeValue.INVALID) {
        result = cachedState;
      } else {
        cachedState = result;
      }
      return cachedState;
    } finally {
      lock.unlock();
    }
  }

  private TimeValue queryState() {
    try {
      return owner.currentPosition();
    } catch (Exception ex) {
      return cachedState;
    }
  }

  @Override
  public boolean isStalled() {
    return stopped;
  }

  public void stop() {
    stopped = true;
  }

  void restart() {
    stopped = false;
  }

  @Override
  public TimeValue getSeekTarget() {
    return null;
  }
}
