/*
 * Supplies a progress monitor tied to a given future.
 */
package de.lanteno.progress;

import java.util.concurrent.Future;

public abstract interface FutureProgressFactory
{
	public abstract ProgressMonitor forFuture(Future<? extends Object> paramFuture);
}
