/*
 * Fluent builder that wraps the given ProgressTask, Callable or Runnable in a JobImpl at
 * construction. Listeners, constraints, name, group, the periodic flag and an explicit schedule go
 * to that job at once, while delay, period, runCount and fixedRate are only recorded in fields.
 * build, also reached through get, turns those fields into a RunListener only when no schedule was
 * set, and always returns the same job.
 */
package de.lanteno.scheduling.impl;

import com.google.common.base.Preconditions;

import de.lanteno.base.Checks;
import de.lanteno.progress.ProgressTask;
import de.lanteno.progress.ProgressTasks;
import de.lanteno.scheduling.Configurer;
import de.lanteno.scheduling.Constraint;
import de.lanteno.scheduling.StateListener;
import de.lanteno.scheduling.RunListener;
import de.lanteno.scheduling.RunSchedules;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Sets the schedule of the task to be executed.
 *
 * @param <T>
 *            the result type
 */
class RunScheduleConfigurer<T> implements Configurer<T> {

	private final JobImpl<T> task;

	/**
	 * delay and period are held in nanoseconds, converted when they are set.
	 */
	private long delay = 0;
	private long period = 0;
	/**
	 * One means a single run; Integer.MIN_VALUE, set by period(), is the count RunSchedules uses
	 * for runs until cancelled.
	 */
	private int runCount = 1;

	private boolean fixedRate = false;

	RunScheduleConfigurer(	final ProgressTask<T> task, final SchedulerImpl sc) {
		this.task = new JobImpl<T>(sc, task);
	}

	RunScheduleConfigurer(	final Callable<T> task, final SchedulerImpl sc) {
		this.task = new JobImpl<T>(sc, ProgressTasks.wrap(task));
	}

	RunScheduleConfigurer(	final Runnable task, T result, final SchedulerImpl sc) {
		this.task = new JobImpl<T>(sc, new RunnableAdapter<T>(task, result));
	}

	RunScheduleConfigurer(	final Runnable task, final SchedulerImpl sc) {
		this(task, null, sc);
	}

	public PeriodicTask<T> build() {
		// A schedule set through schedule() takes precedence: delay, period, runCount and
		// fixedRate are used only when none was set.
		if (task.getSchedule() == null)
			task.setSchedule(createSchedule());
		return task;
	}

	@Override
	public Configurer<T> setConcurrency(Constraint constraint) {
		// Constraints are stored as the job's Listenable listeners.
		task.addListener(constraint);
		return this;
	}

	@Override
	public Configurer<T> constraints(Iterable<Constraint> constraint) {
		for (Constraint c: constraint)
			task.addListener(c);
		return this;
	}

	@Override
	public Configurer<T> addListener(StateListener<T> listener) {
		task.addJobListener(listener);
		return this;
	}

	@Override
	public Configurer<T> listeners(Iterable<StateListener<T>> listener) {
		for (StateListener c: listener)
			task.addJobListener(c);
		return this;
	}

	@Override
	public Configurer<T> schedule(RunListener schedule) {
		this.task.setSchedule(schedule);
		return this;
	}

	@Override
	public Configurer<T> group(String group) {
		Checks.checkNotNullOrEmpty(group, "no group name");
		// The group name is stored through setGroup.
		task.setGroup(group);
		return this;
	}

	@Override
	public Configurer<T> name(String name) {
		Checks.checkNotNullOrEmpty(name, "no job name");
		task.setName(name);
		return this;
	}

	@Override
	public Configurer<T> delay(long amount, TimeUnit unit) {
		Preconditions.checkArgument(amount >= 0, "negative delay");
		// Converted at once, so delay and period may be given in different units.
		this.delay = unit.toNanos(amount);
		return this;
	}

	@Override
	public Configurer<T> period(long period, TimeUnit unit) {
		Preconditions.checkArgument(period >= 0, "negative period");
		this.period = unit.toNanos(period);
		// Only the default count is replaced, so runCount(3).period(...) keeps 3. An explicit
		// runCount(1) followed by period(...) also becomes an open-ended series, and period(0)
		// alone leaves the single-run branch of createSchedule.
		if (runCount == 1)
			runCount = Integer.MIN_VALUE;
		return this;
	}

	@Override
	public Configurer<T> runCount(int executions) {
		// At least one, so Integer.MIN_VALUE can only come from period().
		Preconditions.checkArgument(executions >= 1, "illegal number of executions");
		this.runCount = executions;
		return this;
	}

	@Override
	public Configurer<T> fixedRate() {
		this.fixedRate = true;
		return this;
	}

	private RunListener createSchedule() {
		// Single-run case: with delay(5, SECONDS) only, a DelayedRunSchedule of 5,000,000,000 ns
		// is returned, and fixedRate is ignored.
		if (period == 0 && runCount == 1)
			return RunSchedules.fixedDelay(delay, TimeUnit.NANOSECONDS);
		// period fills the initialDelay slot, which the shown schedules use as the interval after
		// the first run, while delay is returned for the first run (task null). For example, with
		// delay 1 s, period 10 s and the last start 3 s ago, nextDelay yields 7,000,000,000 ns.
		if (fixedRate)
			return RunSchedules.fixedRateWithCount(delay, period, TimeUnit.NANOSECONDS, runCount);
		else
			return RunSchedules.fixedDelayWithCount(delay, period, TimeUnit.NANOSECONDS, runCount);
	}

	@Override
	public Configurer<T> periodic() {
		this.task.setPeriodic(true);
		return this;
	}

	@Override
	public ProgressTask<T> get() {
		// Each call runs build; only the first sets a schedule, since later calls find one already
		// present.
		return build();
	}

}
