package de.lanteno.scheduling;

/**
 * What a job or group hands out to refer to it.
 */
public interface SchedulerHandle {
}
