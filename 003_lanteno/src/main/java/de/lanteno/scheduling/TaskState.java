/*
 * Lifecycle states of a task, as passed to job-state callbacks.
 */
package de.lanteno.scheduling;

public enum TaskState
{
  NEW, SCHEDULED, PAUSED, UNSCHEDULED, FINISHED, REMOVED
}
