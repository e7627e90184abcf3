/*
 * Fluent configuration of a task before scheduling: each setter returns a Configurer so calls can
 * be chained, and the inherited Supplier get() yields the configured ProgressTask.
 */
package de.lanteno.scheduling;

import com.google.common.base.Supplier;

import de.lanteno.progress.ProgressTask;

import java.util.concurrent.TimeUnit;

public interface Configurer<T> extends Supplier<ProgressTask<T>> {

	public Configurer<T> runCount(int runCount);

	public Configurer<T> period(long period, TimeUnit timeUnit);
	
	public Configurer<T> fixedRate();

	public Configurer<T> delay(long delay, TimeUnit timeUnit);
	
	public Configurer<T> name(String name);
	
	public Configurer<T> group(String group);

	/**
	 * In RunScheduleConfigurer, a schedule given here is used instead of the one built from delay,
	 * period, runCount and fixedRate.
	 */
	public Configurer<T> schedule(RunListener schedule);

	public Configurer<T> setConcurrency(Constraint constraint);
	
	public Configurer<T> constraints(Iterable<Constraint> constraint);

	public Configurer<T> addListener(StateListener<T> listener);
	
	public Configurer<T> listeners(Iterable<StateListener<T>> listener);

	public Configurer<T> periodic();

}
