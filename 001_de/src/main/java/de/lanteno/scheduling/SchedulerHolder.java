/*
 * Holds a process-wide FutureProgressFactory. getInstance lazily creates a DefaultFutureHandler
 * when none is set, and both accessors synchronize on the class.
 */
package de.lanteno.scheduling;

import de.lanteno.progress.FutureProgressFactory;

public class SchedulerHolder {
	
	private static FutureProgressFactory instance = null;
	
	public synchronized static FutureProgressFactory getInstance() {
		return instance != null ? instance : (instance = new DefaultFutureHandler());
	}
	
	public synchronized static void setInstance(FutureProgressFactory instance) {
		// Passing null makes the next getInstance create a fresh default.
		SchedulerHolder.instance = instance;
	}

	private SchedulerHolder() {}
	
}
