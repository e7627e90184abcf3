/*
 * A unit of work that reports its progress to the monitor it is handed.
 */
package de.lanteno.progress;

public abstract interface ProgressTask<V>
{
	public abstract V call(ProgressMonitor paramProgressMonitor) throws Exception;
}
