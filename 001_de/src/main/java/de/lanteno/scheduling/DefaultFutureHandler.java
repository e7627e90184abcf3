package de.lanteno.scheduling;

import de.lanteno.progress.FutureProgressFactory;
import de.lanteno.progress.ProgressMonitor;
import de.lanteno.progress.ThrottledProgressMonitor;

import java.util.concurrent.Future;

/**
 * Handles {@link #forFuture(Future)} calls by producing a wrapped
 * {@code null} {@link ProgressMonitor}; the given future is not used.
 */
class DefaultFutureHandler implements FutureProgressFactory {

	@Override
	public ProgressMonitor forFuture(Future<?> future) {
		// The cast selects the ProgressMonitor overload of wrap, because a bare null argument
		// could match more than one overload.
		return ThrottledProgressMonitor.wrap((ProgressMonitor) null);
	}

}
