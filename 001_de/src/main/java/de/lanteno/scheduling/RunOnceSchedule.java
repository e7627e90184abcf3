package de.lanteno.scheduling;

/**
 * A schedule for the tasks to be executed once.
 */
class RunOnceSchedule implements RunListener {

	@Override
	public long nextDelay(Task<?> task) {
		// No wait before the single run.
		return 0;
	}

	@Override
	public int getRunCount() {
		return 1;
	}

	@Override
	public String toString() {
		return "RunSchedule:RUN_ONCE";
	}

}
