/*
 * Uses the same completion path as ProgressTaskWorker, without progress. The Task runs on a worker
 * thread, and done completes the future on the EDT with the result or the unwrapped exception,
 * unless the worker or the future was cancelled.
 */
package de.lanteno.swing.async;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class SimpleTaskWorker extends SwingWorker
{
  final Task task;
  final CompletableFuture future;

  SimpleTaskWorker(Task task, CompletableFuture future) {
    this.task = task;
    this.future = future;
  }

  @Override
  protected Object doInBackground() throws Exception {
    return task.get();
  }

  @Override
  protected void done() {
    if (getState() == StateValue.DONE && !isCancelled() && !future.isCancelled()) {
      try {
        future.complete(get());
      } catch (ExecutionException e) {
        future.completeExceptionally(e.getCause());
      } catch (Exception e) {
        future.completeExceptionally(e);
      }
    }
  }
}
