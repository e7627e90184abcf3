/*
 * Runs a task on a SwingWorker background thread and then a callback once it ends, logging any
 * failure to the given logger.
 */
package de.lanteno.swing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @noinspection SameParameterValue, WeakerAccess
 */
public class BackgroundRunner {

    private static final Logger log = LoggerFactory.getLogger(BackgroundRunner.class);

    public static void executeInBackground(Runnable task, Runnable callback, Logger execLog) {
        // A null logger falls back to this class's own.
        execLog = execLog == null ? log : execLog;
        new WorkerTask(task, execLog, callback).execute();
    }

}
