/*
 * Static helpers that convert between Callable and ProgressTask in both directions.
 */
package de.lanteno.progress;

import java.util.concurrent.Callable;

public class ProgressTasks
{
	public static <V> ProgressTask<V> wrap(Callable<V> callable)
	{
		return new CallableTask<V>(callable);
	}

	/**
	 * The returned callable calls done on the monitor after the task ends.
	 */
	public static <V> Callable<V> toCallable(ProgressTask<V> task, ProgressMonitor monitor)
	{
		return new ProgressTaskCallable<V>(task, monitor);
	}
}
