/*
 * No-op StateListener to subclass when only some callbacks are needed, since both methods here
 * have empty bodies.
 */
package de.lanteno.scheduling;

public class StateListenerAdapter<V> implements StateListener<V>
{
  public StateListenerAdapter()
  {
  }

  public void onStateChanged(Task<V> future, ExecutionState oldState, ExecutionState newState)
  {
  }

  public void onJobStateChanged(TaskState oldState, TaskState newState)
  {
  }
}
