/*
 * Declares a named group of jobs that can be paused and resumed together, with listeners for group
 * changes; its default handle is the group configuration.
 */
package de.lanteno.scheduling;

import de.lanteno.base.Named2;

/**
 * A named group of related {@link Job Jobs}.
 */
public interface JobGroup extends Named2, HandleProvider, Stateful {
	
	@Override
	public boolean pause();

	@Override
	public boolean resume();

	public void addGroupListener(TaskListener listener);

	public void removeGroupListener(TaskListener listener);

	public JobGroupConfig getConfig();

	public Iterable<Job<?>> getJobs();

	@Override
	public default SchedulerHandle toHandle() {
		return getConfig();
	}

}
