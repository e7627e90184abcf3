/*
 * Runs a ProgressTask on a worker thread and turns its progress reports into SwingWorker progress.
 * In done, on the EDT, it completes the future with the result, or with the task's own exception
 * unwrapped from ExecutionException. A future that was cancelled before then is left alone.
 */
package de.lanteno.swing.async;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.SwingWorker;

class ProgressTaskWorker extends SwingWorker {
  final ProgressTask task;
  final CompletableFuture future;

  ProgressTaskWorker(ProgressTask task, CompletableFuture future) {
    this.task = task;
    this.future = future;
  }

  @Override
  protected Object doInBackground() throws InterruptedException {
    // After rounding, each report must lie between 0 and 100, otherwise setProgress throws.
    return task.get((Consumer<Float>) progress -> setProgress(Math.round(progress)));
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
