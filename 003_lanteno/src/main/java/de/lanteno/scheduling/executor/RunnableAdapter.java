/*
 * Adapts a Runnable to ContextualCallable by running it and returning the fixed result given at
 * construction. A non-null ProgressReporter is begun before the run and finished in a finally
 * block, so finish happens even when the Runnable throws. A null reporter is skipped.
 */
package de.lanteno.scheduling.executor;

import com.google.common.base.Preconditions;

import de.lanteno.progress.ContextualCallable;
import de.lanteno.progress.ProgressReporter;

class RunnableAdapter<T> implements ContextualCallable<T> {

    private final Runnable runnable;
    private final T result;

    public RunnableAdapter(Runnable runnable, T result) {
        Preconditions.checkNotNull(runnable, "runnable must not be null");
        this.runnable = runnable;
        this.result = result;
    }

    @Override
    public T run(ProgressReporter reporter) {
        if (reporter != null) {
            reporter.begin("", -1L);
        }
        try {
            runnable.run();
            return result;
        } finally {
            if (reporter != null) {
                reporter.finish();
            }
        }
    }
}
