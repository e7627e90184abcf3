package de.lanteno.scheduling;

/**
 * The schedule of a job: the wait before each run and how many runs there are.
 */
public interface RunListener {

	/**
	 * Nanoseconds to wait before the next run; task is the previous run, or null before the first.
	 */
	long nextDelay(Task<?> task);

	/**
	 * Number of runs, or Integer.MIN_VALUE for no limit.
	 */
	int getRunCount();
}
