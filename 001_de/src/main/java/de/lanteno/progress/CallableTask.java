/*
 * Adapts a plain Callable to ProgressTask. The given monitor is wrapped with an unknown total, the
 * callable runs without reporting progress, and the monitor is marked done even if the callable
 * throws.
 */
package de.lanteno.progress;

import java.util.concurrent.Callable;

class CallableTask<V> implements ProgressTask<V>
{
	final Callable<V> callable;

	CallableTask(Callable<V> callable)
	{
		this.callable = callable;
	}

	public V call(ProgressMonitor progressMonitor) throws Exception
	{
		ProgressMonitor monitor = ThrottledProgressMonitor.wrap(progressMonitor, -1L);
		try
		{
			return this.callable.call();
		}
		finally
		{
			monitor.done();
		}
	}
}
