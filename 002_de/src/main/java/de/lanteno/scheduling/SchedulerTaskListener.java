/*
 * Ties a DefaultScheduler's running state to task states, starting it when a task becomes
 * SCHEDULED and stopping it when one reaches FINISHED; scheduler and execution events are ignored.
 */
package de.lanteno.scheduling;

final class SchedulerTaskListener implements TransitionListener {

    final de.lanteno.scheduling.impl.DefaultScheduler scheduler;

    SchedulerTaskListener(de.lanteno.scheduling.impl.DefaultScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onSchedulerStateChanged(SchedulerState oldState, SchedulerState newState) {
    }

    @Override
    public void onSchedulerStateChanging(SchedulerState oldState, SchedulerState newState) {
    }

    @Override
    public void onExecutionStateChanged(Execution<?> execution, ExecutionState oldState, ExecutionState newState) {
    }

    @Override
    public void onTaskStateChanged(Task<?> task, TaskState oldState, TaskState newState) {
        if (TaskState.SCHEDULED == newState) {
            scheduler.start();
        }
        // With several tasks, the first one to finish stops the scheduler for all of them.
        if (TaskState.FINISHED == newState) {
            scheduler.stop();
        }
    }

}
