/*
 * Declares a named, pausable group of tasks with TaskListeners; its identity is a TaskGroupId
 * built from a random UUID string.
 */
package de.lanteno.scheduling;

import de.lanteno.base.NamedEntity;

import java.util.UUID;

public interface TaskGroup extends NamedEntity, Identifiable, Pausable
{
  public final static class TaskGroupId extends Identity
  {
    private TaskGroupId()
    {
      super(UUID.randomUUID().toString());
    }

    public static TaskGroupId create()
    {
      return new TaskGroupId();
    }
  }

  abstract public boolean isPaused();

  abstract public boolean isStopped();

  abstract public void addListener(TaskListener listener);

  abstract public void removeListener(TaskListener listener);

  public TaskGroupId getId();

  public Iterable<Task<?>> getTasks();

  @Override
  public default Identity getIdentity()
  {
    return getId();
  }
}
