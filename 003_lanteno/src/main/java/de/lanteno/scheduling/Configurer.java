/*
 * Declares a fluent builder for a task: each with call returns a Configurer, so options such as
 * run limit, delay, period, name, group, schedule, permits and listeners can be chained, and the
 * inherited get yields the ContextualCallable.
 */
package de.lanteno.scheduling;

import com.google.common.base.Supplier;

import de.lanteno.progress.ContextualCallable;

import java.util.concurrent.TimeUnit;

public interface Configurer<T> extends Supplier<ContextualCallable<T>> {
    Configurer<T> withMaxRuns(int x);

    Configurer<T> withDelay(long nanos, TimeUnit nano);

    Configurer<T> withDefaults();

    Configurer<T> withPeriod(long nanos, TimeUnit nano);

    Configurer<T> withName(String name);

    Configurer<T> withGroup(String name);

    Configurer<T> withSchedule(Schedule schedule);

    Configurer<T> withPermit(Permit permit);

    Configurer<T> withPermits(Iterable<Permit> permits);

    Configurer<T> withListener(StateListener<T> listener);

    Configurer<T> withListeners(Iterable<StateListener<T>> listeners);

    Configurer<T> withRepeat();
}
