package de.lanteno.scheduling;

import de.lanteno.scheduling.TaskFuture.TaskFutureState;

/**
 * No-op StateListener; subclass it and override only the callbacks needed.
 */
public class StateListenerAdapter<V> implements StateListener<V>
{
  public StateListenerAdapter()
  {
  }

  public void onFutureStateChanged(TaskFuture<V> future, TaskFutureState oldState, TaskFutureState newState)
  {
  }

  public void onTaskStateChanged(TaskState oldState, TaskState newState)
  {
  }
}
