/*
 * Collects the settings for one job and turns them into a ManagedTask. Each constructor wraps its
 * ContextualCallable, Callable or Runnable in a JobImpl tied to the given DefaultScheduler.
 * Permits, listeners, group and name go straight onto that JobImpl, while delay, period, run count
 * and fixed-rate mode stay in local fields until build() turns them into a Schedule. Calls may
 * come in any order, but withPeriod and withMaxRuns both change the run count, so their relative
 * order matters.
 */
package de.lanteno.scheduling.executor;

import com.google.common.base.Preconditions;

import de.lanteno.base.EmptyChecks;
import de.lanteno.progress.ContextualCallable;
import de.lanteno.progress.ContextualCallables;
import de.lanteno.scheduling.Configurer;
import de.lanteno.scheduling.Permit;
import de.lanteno.scheduling.Schedule;
import de.lanteno.scheduling.Schedules;
import de.lanteno.scheduling.StateListener;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

class JobBuilder<T> implements Configurer<T> {

    /**
     * Timing settings read only by createTrigger; the defaults describe a single run with no
     * delay. An executions value of Integer.MIN_VALUE means there is no run limit.
     */
    private long delayNanos = 0;
    private long periodNanos = 0;
    private int executions = 1;
    private boolean fixedRate = false;
    private final JobImpl<T> task;

    JobBuilder(ContextualCallable<T> contextual, DefaultScheduler scheduler) {
        task = new JobImpl<>(scheduler, contextual);
    }

    JobBuilder(Callable<T> callable, DefaultScheduler scheduler) {
        task = new JobImpl<>(scheduler, ContextualCallables.<T>wrap(callable));
    }

    JobBuilder(Runnable runnable, T result, DefaultScheduler scheduler) {
        task = new JobImpl<>(scheduler, new RunnableAdapter<T>(runnable, result));
    }

    /**
     * A Runnable given without a result makes the job yield null.
     */
    JobBuilder(Runnable runnable, DefaultScheduler scheduler) {
        this(runnable, null, scheduler);
    }

    /**
     * A Schedule bound through withSchedule takes precedence; otherwise the trigger is derived
     * from the timing fields. The JobImpl itself is returned, so later calls on this builder still
     * change the same task.
     */
    public ManagedTask<T> build() {
        if (task.target() == null) {
            task.bind(createTrigger());
        }
        
        return task;
    }

    @Override
    public Configurer<T> withPermit(Permit permit) {
        task.addPermit(permit);
        return this;
    }

    @Override
    public Configurer<T> withPermits(Iterable<Permit> permits) {
        for (Permit permit : permits) {
            task.addPermit(permit);
        }
        return this;
    }

    @Override
    public Configurer<T> withListener(StateListener<T> listener) {
        task.addListener(listener);
        return this;
    }

    @Override
    public Configurer<T> withListeners(Iterable<StateListener<T>> listeners) {
        for (StateListener<T> listener : listeners) {
            task.addListener(listener);
        }
        return this;
    }

    @Override
    public Configurer<T> withSchedule(Schedule schedule) {
        task.bind(schedule);
        return this;
    }

    @Override
    public Configurer<T> withGroup(String group) {
        EmptyChecks.requireNonEmptyWithMessage(group, "no group name");
        task.setGroup(group);
        return this;
    }

    @Override
    public Configurer<T> withName(String name) {
        EmptyChecks.requireNonEmptyWithMessage(name, "no job name");
        task.setName(name);
        return this;
    }

    @Override
    public Configurer<T> withDelay(long amount, TimeUnit unit) {
        Preconditions.checkArgument(amount >= 0, "negative delay");
        // Stored in nanoseconds, so callers may mix units; for example withDelay(2, SECONDS)
        // stores 2_000_000_000.
        delayNanos = unit.toNanos(amount);
        return this;
    }

    @Override
    public Configurer<T> withPeriod(long amount, TimeUnit unit) {
        Preconditions.checkArgument(amount >= 0, "negative period");
        periodNanos = unit.toNanos(amount);
        // a period without an explicit run count repeats without limit
        if (executions == 1) {
            executions = Integer.MIN_VALUE;
        }
        return this;
    }

    @Override
    public Configurer<T> withMaxRuns(int executions) {
        Preconditions.checkArgument(executions >= 1, "illegal number of executions");
        this.executions = executions;
        return this;
    }

    @Override
    public Configurer<T> withFixedRate() {
        this.fixedRate = true;
        return this;
    }

    private Schedule createTrigger() {
        Schedule trigger = null;
        // Only a zero period with exactly one run gives a one-shot schedule. For example,
        // withPeriod(0, SECONDS) on its own still sets unlimited runs and so takes the fixed-delay
        // branch with a zero period.
        if (periodNanos == 0 && executions == 1) {
            trigger = Schedules.runOnceAfter(delayNanos, TimeUnit.NANOSECONDS);
        } else {
            if (fixedRate) {
                trigger = Schedules.fixedRateWithPriority(delayNanos, periodNanos, TimeUnit.NANOSECONDS, executions);
            } else {
                trigger = Schedules.fixedDelayWithPriority(delayNanos, periodNanos, TimeUnit.NANOSECONDS, executions);
            }
        }
        return trigger;
    }

    @Override
    public Configurer<T> withRepeat() {
        // Marks the job periodic; ScheduledTask then gives each run a throttled reporter instead
        // of asking the global handler for one.
        task.setPeriodic(true);
        return this;
    }

    @Override
    public Object get() {
        return build();
    }
}
