/*
 * Execution lifecycle states, passed as old and new values to listener callbacks.
 */
package de.lanteno.scheduling;

public enum ExecutionState {

    NEW,
    WAITING,
    RUNNING,
    PAUSED,
    CANCEL_REQUESTED,
    CANCELLED,
    FAILED,
    FINISHED,
    REMOVED

}
