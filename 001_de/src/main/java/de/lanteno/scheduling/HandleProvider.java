/*
 * Anything that can hand out the scheduler handle that refers to it.
 */
package de.lanteno.scheduling;

public interface HandleProvider {

	SchedulerHandle toHandle();
}
