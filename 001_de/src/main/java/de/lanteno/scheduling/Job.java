/*
 * Declares a scheduled job's view: its configuration, group, current task, state listeners, run
 * count and state, plus pause and resume. The default toHandle returns the job configuration as
 * the handle.
 */
package de.lanteno.scheduling;

import de.lanteno.base.Named2;

public interface Job<V> extends Named2, Listenable, HandleProvider, Stateful {
	
	public boolean isCancelled();

	@Override
	public boolean pause();

	@Override
	public boolean resume();

	public JobConfig getTaskInfo();

	public JobGroup getGroup();

	public Task<V> getTask();
	
	public void addJobListener(StateListener<V> listener);

	public boolean removeJobListener(StateListener<V> listener);
	
	public int getRunCount();

	public TaskState getState();

	public boolean isScheduled();
	
	@Override
	public default SchedulerHandle toHandle() {
		return getTaskInfo();
	}
}
