package de.lanteno.scheduling.impl;

import de.lanteno.progress.ProgressTask;
import de.lanteno.scheduling.Job;

/**
 * Internal representation of a task, with its state.
 */
public interface PeriodicTask<V> extends ProgressTask<V>, InternalJob, Job<V> {
	void setPeriodic(boolean periodic);

	boolean isPeriodic();

	/**
	 * The scheduler calls this on enqueue, before it fetches and queues the run.
	 */
	void prepare();
}
