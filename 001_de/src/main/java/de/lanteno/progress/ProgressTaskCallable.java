/*
 * Binds a ProgressTask to a fixed monitor so that it can run wherever a Callable is expected. The
 * monitor's done is called whether or not the task throws, and a null monitor is handed to the
 * task unchanged.
 */
package de.lanteno.progress;

import java.util.concurrent.Callable;

class ProgressTaskCallable<V> implements Callable<V>
{
	private final ProgressMonitor monitor;
	private final ProgressTask<V> task;

	public ProgressTaskCallable(ProgressTask<V> task, ProgressMonitor monitor)
	{
		this.task = task;
		this.monitor = monitor;
	}

	public V call() throws Exception
	{
		try
		{
			return this.task.call(this.monitor);
		}
		finally
		{
			if (this.monitor != null) {
				this.monitor.done();
			}
		}
	}
}
