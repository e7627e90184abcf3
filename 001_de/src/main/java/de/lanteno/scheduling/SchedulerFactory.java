/*
 * Static factories for SchedulerImpl. There is a default with pool size one, one sized by the
 * caller, and an immediate variant that also registers a JobStatusListener, which shuts the
 * scheduler down once any job finishes.
 */
package de.lanteno.scheduling;

import de.lanteno.scheduling.impl.SchedulerImpl;

import java.util.concurrent.TimeUnit;

/**
 * Factory to get a scheduler with a pool size.
 *
 */
public class SchedulerFactory {

	public static Scheduler createDefault() {
		return new SchedulerImpl(1, 1, 30, TimeUnit.SECONDS);
	}

	public static Scheduler createWithPoolSize(final int poolSize) {
		return new SchedulerImpl(poolSize, poolSize, 30, TimeUnit.SECONDS);
	}

	public static Scheduler createImmediate() {
		SchedulerImpl scheduler = new SchedulerImpl(1, 1, 0, TimeUnit.MILLISECONDS);
		scheduler.addListener(new JobStatusListener(scheduler));
		return scheduler;
	}

}
