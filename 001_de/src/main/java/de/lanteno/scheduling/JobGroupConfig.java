package de.lanteno.scheduling;

/**
 * The handle of one job group; each group takes its own.
 */
public class JobGroupConfig implements SchedulerHandle {

	public static JobGroupConfig createDefault() {
		return new JobGroupConfig();
	}
}
