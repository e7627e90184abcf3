/*
 * Factory methods for DefaultScheduler instances: a single-thread one, a sized one, and a
 * single-thread one that starts and shuts down in response to task state changes.
 */
package de.lanteno.scheduling;

import de.lanteno.scheduling.SchedulerListener.SchedulerState;
import de.lanteno.scheduling.TaskFuture.TaskFutureState;

import java.util.concurrent.TimeUnit;

public class Schedulers
{
  public static Scheduler createDefault()
  {
    int core = 1;
    int max = 1;
    long keepAliveTime = 30;
    TimeUnit unit = TimeUnit.SECONDS;
    return new de.lanteno.scheduling.executor.DefaultScheduler(core, max, keepAliveTime, unit);
  }

  /**
   * Passes poolSize as both core and max, with a 30-second keep-alive.
   */
  public static Scheduler create(int poolSize)
  {
    int core = poolSize;
    int max = poolSize;
    long keepAliveTime = 30;
    TimeUnit unit = TimeUnit.SECONDS;
    return new de.lanteno.scheduling.executor.DefaultScheduler(core, max, keepAliveTime, unit);
  }

  /**
   * Single-threaded scheduler that starts when a task gets scheduled and
   * shuts down when a task finishes.
   */
  public static Scheduler createWithStateListener()
  {
    int core = 1;
    int max = 1;
    // Uses a keep-alive of zero milliseconds, unlike the 30 seconds of the other two factories.
    long keepAliveTime = 0;
    TimeUnit unit = TimeUnit.MILLISECONDS;

    final de.lanteno.scheduling.executor.DefaultScheduler scheduler = new de.lanteno.scheduling.executor.DefaultScheduler(core,
        max, keepAliveTime, unit);
    // The listener reacts only to task states: SCHEDULED starts the scheduler and FINISHED shuts
    // it down, whichever task reaches that state; its other callbacks do nothing.
    scheduler.addListener(new SchedulerListener()
    {
      @Override
      public void onSchedulerStateChangedAfter(SchedulerState oldState, SchedulerState newState)
      {
      }

      @Override
      public void onSchedulerStateChanged(SchedulerState oldState, SchedulerState newState)
      {
      }

      @Override
      public void onFutureStateChanged(TaskFuture<?> future, TaskFutureState oldState,
          TaskFutureState newState)
      {
      }

      @Override
      public void onTaskStateChanged(Task<?> task, TaskState oldState, TaskState newState)
      {
        if (TaskState.SCHEDULED == newState) {
          scheduler.start();
        }
        if (TaskState.FINISHED == newState) {
          scheduler.shutdown();
        }
      }
    });
    return scheduler;
  }

  private Schedulers()
  {
  }
}
