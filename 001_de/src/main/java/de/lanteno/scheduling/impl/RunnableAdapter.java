/*
 * Adapts a Runnable to a ProgressTask that runs it and returns a fixed result, which may be null.
 */
package de.lanteno.scheduling.impl;

import com.google.common.base.Preconditions;

import de.lanteno.progress.ProgressMonitor;
import de.lanteno.progress.ProgressTask;

class RunnableAdapter<T> implements ProgressTask<T> {

    private final T result;
    private final Runnable runnable;

    public RunnableAdapter(final Runnable runnable, final T result) {
        Preconditions.checkNotNull(runnable, "runnable must not be null");
        this.runnable = runnable;
        this.result = result;
    }

    public T call(final ProgressMonitor progressMonitor) {
        if ((null != progressMonitor)) {
            // The monitor is optional. When present it is begun with -1 as the work amount.
            progressMonitor.beginTask("", -1L);
        }

        try {
            runnable.run();
            return result;
        } finally {
            if ((null != progressMonitor)) {
                // Runs in finally, so the monitor is closed even when run throws.
                progressMonitor.done();
            }
        }
    }
}
