/*
 * SwingWorker that runs a Runnable in the background. Back on the event dispatch thread, it logs
 * an interruption or task failure and then runs onDone, so onDone runs whether or not the task
 * succeeded.
 */
package de.lanteno.swing;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.slf4j.Logger;

final class WorkerTask extends SwingWorker<Void, Void> {
  final Runnable task;

  final Logger logger;

  final Runnable onDone;

  WorkerTask(Runnable task, Logger logger, Runnable onDone) {
    this.task = task;
    this.logger = logger;
    this.onDone = onDone;
  }

  protected Void runTask() {
    task.run();
    return null;
  }

  @Override
  protected void done() {
    // get() wraps a task exception in ExecutionException; its cause is logged so the original
    // stack trace appears.
    try {
      get();
    } catch (InterruptedException e) {
      logger.error("Interrupted in SwingWorker", e);
    } catch (ExecutionException e) {
      logger.error("Error in SwingWorker", e.getCause());
    }
    onDone.run();
  }

  @Override
  protected Void doInBackground() {
    return runTask();
  }
}
