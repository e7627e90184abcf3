package de.lanteno.scheduling;

/**
 * Receives scheduler, job and run transitions, each as an old and a new state.
 */
public interface SchedulerListener
{
  public void stateAboutToChange(SchedulerState oldState, SchedulerState newState);

  /**
   * Second scheduler-state hook, separate from stateAboutToChange.
   */
  public void stateChanged(SchedulerState oldState, SchedulerState newState);

  public void jobStateChanged(Job<?> job, TaskState oldState, TaskState newState);

  public void runStateChanged(Task<?> task, ExecutionState oldState,
      ExecutionState newState);
}
