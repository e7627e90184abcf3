package de.lanteno.scheduling.impl;

import de.lanteno.scheduling.JobConfig;
import de.lanteno.scheduling.RunListener;

/**
 * What the scheduler's own classes need of a job beyond the public Job interface.
 */
public interface InternalJob {

	JobConfig getScheduler();

	RunListener getSchedule();

	void setSchedule(RunListener schedule);
}
