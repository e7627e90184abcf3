/*
 * Task lifecycle states; SchedulerTaskListener reacts to SCHEDULED and FINISHED.
 */
package de.lanteno.scheduling;

public enum TaskState {

    NEW,
    SCHEDULED,
    PAUSED,
    UNSCHEDULED,
    FINISHED,
    REMOVED

}
