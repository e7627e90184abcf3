package de.lanteno.swing;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.slf4j.Logger;

/**
 * A SwingWorker task that can execute something in the background and then schedule a callback that runs when execution (and the background task) has
 * completed.
 */
class WorkerTask extends SwingWorker {

    final Runnable task;
    final Logger logger;
    final Runnable callback;

    WorkerTask(Runnable task, Logger logger, Runnable callback) {
        this.task = task;
        this.logger = logger;
        this.callback = callback;
    }

    protected Void runTask() {
        task.run();
        return null;
    }

    @Override
    protected void done() {

        // get() rethrows whatever the task threw; it is caught and logged here so the callback
        // still runs after both success and failure.
        try {
            get();
        } catch (InterruptedException e) {

            logger.error("Interrupted in SwingWorker", e);

        } catch (ExecutionException e) {

            // Log the task's own exception rather than the ExecutionException wrapper around it.
            logger.error("Error in SwingWorker", e.getCause());

        }

        callback.run();
    }

    @Override
    protected Object doInBackground() {
        return runTask();
    }

}
