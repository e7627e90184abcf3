package de.lanteno.media.player.windows;

import de.lanteno.media.av.state.MediaValue;
import de.lanteno.media.av.state.StateObserver;
import de.lanteno.media.av.state.StateTracker;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serializes state reads from a StateSource and remembers the last concrete state it returned.
 */
public final class StateCache implements StateTracker {

  private Lock lock = new ReentrantLock();
  private StateSource source;
  private MediaValue currentState = MediaValue.STATE_NO_ES;
  private volatile boolean closed;

  /**
   * @param source the object the state is read from
   */
  StateCache(StateSource source) {
    this.source = source;
  }

  @Override
  public StateObserver getObserver() {
    return null;
  }

  @Override
  public MediaValue getState() {
    lock.lock();
    try {
      // Once closed, STATE_NO_ES is reported without touching the source until reopen.
      if (closed) {
        return MediaValue.STATE_NO_ES;
      }

      final MediaValue state = readState();

      // keep the last known state
      if (state == MediaValue.unknown) {
        return currentState;
      }

      currentState = state;
      return currentState;
    } finally {
      lock.unlock();
    }
  }

  private MediaValue readState() {
    try {
      return source.getState();
    } catch (Exception e) {
      return currentState;
    }
  }

  @Override
  public boolean isClosed() {
    return closed;
  }

  /**
   * Marks this cache as closed; from then on the state is reported as
   * {@link MediaValue#STATE_NO_ES}.
   */
  public void close() {
    // Volatile, so isClosed sees it without the lock; a getState already past the check still
    // finishes its read.
    closed = true;
  }

  void reopen() {
    closed = false;
  }

  @Override
  public MediaValue getTargetState() {
    return null;
  }
}
