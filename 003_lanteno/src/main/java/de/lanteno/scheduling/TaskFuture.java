/*
 * Declares a future for one task run: a standard Future that is also pausable, a ListIterator over
 * TaskFutures of the same type, and a source of state, timing, exception and owning task.
 */
package de.lanteno.scheduling;

import java.util.ListIterator;
import java.util.concurrent.Future;

public interface TaskFuture<V> extends Pausable, ListIterator<TaskFuture<V>>,
    Future<V>
{
  enum TaskFutureState
  {
    /**
     * Possible states reported by getState.
     */
    NEW, WAITING, RUNNING, PAUSED, CANCEL_REQUESTED, CANCELLED, FAILED, FINISHED, REMOVED
  }

  public TaskFutureState getState();

  @Override
  public boolean isPaused();

  @Override
  public boolean isStopped();

  abstract public boolean isRepeating();

  abstract public Task<V> getTask();

  abstract public Exception getException();

  abstract public boolean isRetryable();

  abstract public boolean isRescheduled();

  abstract public boolean isFailed();

  abstract public boolean isCompleted();

  abstract public Timing getTiming();

  abstract String getName();
}
