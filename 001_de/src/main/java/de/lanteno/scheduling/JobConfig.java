package de.lanteno.scheduling;

/**
 * The handle of one job; each job takes its own.
 */
public class JobConfig implements SchedulerHandle {

	public static JobConfig getInstance() {
		return new JobConfig();
	}
}
