/*
 * Lifecycle wrapper for container use. run, the post-construct hook, creates a scheduler with pool
 * size 100 and stores it once; dispose, the pre-destroy hook, shuts it down.
 */
package de.lanteno.scheduling;

import de.lanteno.base.Disposable;
import de.lanteno.base.ThrowingTask;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * SchedulerService can be used in a CDI environment.
 */
public class SchedulerService implements Disposable, ThrowingTask {
	
	private AtomicReference<Scheduler> scheduler = new AtomicReference<Scheduler>();
			
	public SchedulerService() {
	}
	
	@PostConstruct
	@Override
	public void run() {
		Scheduler s = SchedulerFactory.createWithPoolSize(100);
		s.isShutdown();
		// compareAndSet from null makes a second run throw instead of replacing the stored
		// scheduler; the newly created one is not stored.
		if (!scheduler.compareAndSet(null, s))
			throw new IllegalStateException("scheduler service alread initialized");
	}
	
	public Scheduler getScheduler() {
		return scheduler.get();
	}
	
	@Override
	@PreDestroy
	public void dispose() {
		// Requires run to have been called first; otherwise get() returns null here.
		scheduler.get().shutdown();
	}
	

}
