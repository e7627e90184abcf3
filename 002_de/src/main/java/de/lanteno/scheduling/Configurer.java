/*
 * Fluent builder for a Job: each setter returns a Configurer so calls chain, covering priority,
 * timeout, delay, naming, schedule, concurrency limits, listeners and removability, and the get
 * inherited from Guava's Supplier yields the Job.
 */
package de.lanteno.scheduling;

import com.google.common.base.Supplier;

import de.lanteno.task.Job;

import java.util.concurrent.TimeUnit;

public interface Configurer<T> extends Supplier<Job<T>> {

    Configurer<T> withPriority(int priority);

    Configurer<T> withTimeout(long timeout, TimeUnit unit);

    Configurer<T> removable();

    Configurer<T> withDelay(long delay, TimeUnit unit);

    Configurer<T> withName(String name);

    Configurer<T> withDescription(String desc);

    Configurer<T> withSchedule(RunSchedule schedule);

    Configurer<T> withLimit(ConcurrencyLimit limit);

    Configurer<T> withLimits(Iterable<ConcurrencyLimit> limits);

    Configurer<T> withListener(ExecutionListener<T> listener);

    Configurer<T> withListeners(Iterable<ExecutionListener<T>> listeners);

    Configurer<T> notRemovable();

}
