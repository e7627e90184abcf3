/*
 * Receives progress reports: a task begins with a name and a total, reports work, messages and
 * subtask names, and ends with done.
 */
package de.lanteno.progress;

public abstract interface ProgressMonitor
{
	/**
	 * Total to pass to beginTask when the amount of work is not known.
	 */
	public static final long UNKNOWN_TOTAL = -1L;

	public abstract void beginTask(String paramString, long paramLong);

	public abstract void setMessage(String paramString);

	public abstract void worked(long paramLong);

	public abstract void done();

	public abstract void subTask(String paramString);
}
