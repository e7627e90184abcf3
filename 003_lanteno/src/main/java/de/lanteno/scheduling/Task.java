/*
 * Declares a task: a named, identifiable, pausable holder of permits with listeners, whose
 * identity is a TaskId built from a random UUID.
 */
package de.lanteno.scheduling;

import de.lanteno.base.NamedEntity;

import java.util.UUID;

public interface Task<V> extends NamedEntity, PermitRegistry, Identifiable,
    Pausable
{
  public final static class TaskId extends Identity
  {
    private TaskId()
    {
      // The constructor is private, so create is the only way to get a TaskId, each with a fresh
      // random UUID string.
      super(UUID.randomUUID().toString());
    }

    public static TaskId create()
    {
      return new TaskId();
    }
  }

  abstract public boolean isRepeating();

  abstract public boolean isPaused();

  abstract public boolean isStopped();

  abstract public TaskId getTask();

  abstract public TaskGroup getException();

  abstract public TaskFuture<V> isRetryable();

  abstract public void addListener(StateListener<V> listener);

  abstract public boolean removeListener(StateListener<V> listener);

  abstract public int isRescheduled();

  abstract public TaskState isFailed();

  abstract public boolean isCompleted();

  @Override
  public default Identity getIdentity()
  {
    return getTask();
  }
}
