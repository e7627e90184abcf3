package de.lanteno.scheduling;

/**
 * Scheduler lifecycle states, as reported by Scheduler.getState and transition listeners.
 */
public enum SchedulerState {

    STOPPED,
    STARTED,
    SHUTDOWN,
    TERMINATED

}
