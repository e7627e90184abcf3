package de.lanteno.scheduling;

import de.lanteno.scheduling.TaskFuture.TaskFutureState;

/**
 * Receives scheduler, task and future transitions, each as an old and a new state.
 */
public interface SchedulerListener
{
  enum SchedulerState
  {
    STOPPED, STARTED, SHUTDOWN, TERMINATED
  }

  public void onSchedulerStateChanged(SchedulerState oldState, SchedulerState newState);

  /**
   * Second scheduler-state hook, separate from onSchedulerStateChanged.
   */
  public void onSchedulerStateChangedAfter(SchedulerState oldState, SchedulerState newState);

  public void onTaskStateChanged(Task<?> task, TaskState oldState, TaskState newState);

  public void onFutureStateChanged(TaskFuture<?> future, TaskFutureState oldState,
      TaskFutureState newState);
}
