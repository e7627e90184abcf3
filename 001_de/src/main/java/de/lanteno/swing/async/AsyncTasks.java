/*
 * Starts work off the event dispatch thread through SwingWorker subclasses and returns a
 * CompletableFuture that the worker completes once it finishes. Each entry point must be called on
 * the EDT. runWithProgress also passes the worker's progress on to a listener as a fraction.
 */
package de.lanteno.swing.async;

import com.google.common.base.Preconditions;

import de.lanteno.media.components.http.RestClient;
import de.lanteno.media.components.http.RestRequest;
import de.lanteno.media.components.http.RestResponse;

import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;

public class AsyncTasks
{
	private static final RestClient REST_CLIENT = RestClient.create();

	public static <T> CompletableFuture<T> runAsync(final Task<T> task)
	{
		Preconditions.checkArgument(SwingUtilities.isEventDispatchThread(), "Can only be executed on the EDT to avoid errors described in the documentation");
		final CompletableFuture<T> completableFuture = new CompletableFuture<>();
		// Cancelling the returned future does not stop the worker. It only stops the worker's done
		// method from completing the future.
		new SimpleTaskWorker(task, completableFuture).execute();
		return completableFuture;
	}

	/**
	 * Sends the request off the event dispatch thread; like runAsync it must be called on that
	 * thread, and the future completes there.
	 */
	public static <B, R> CompletableFuture<RestResponse<R>> run(final RestRequest<B, R> request)
	{
		return runAsync(() -> REST_CLIENT.execute(request));
	}

	public static <T> CompletableFuture<T> runWithProgress(final ProgressTask<T> task, final ProgressListener progressListener)
	{
		Preconditions.checkArgument(SwingUtilities.isEventDispatchThread(), "Can only be executed on the EDT to avoid errors described in the documentation");
		final CompletableFuture<T> completableFuture = new CompletableFuture<>();
		final ProgressTaskWorker worker = new ProgressTaskWorker(task, completableFuture);
		worker.addPropertyChangeListener((e ->
		{
			if ("progress".equals(e.getPropertyName()))
			{
				// SwingWorker progress runs from 0 to 100, so a value of 40 arrives as 0.4.
				// SwingWorker fires these property events on the EDT.
				progressListener.update(((int) e.getNewValue()) / 100f);
			}
		}));
		worker.execute();
		return completableFuture;
	}
}
