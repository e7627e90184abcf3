/*
 * Runs a task off the event dispatch thread through WorkerTask and then runs onDone; a null logger
 * falls back to the class logger.
 */
package de.lanteno.swing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackgroundRunner {

  private static final Logger defaultLogger = LoggerFactory.getLogger(BackgroundRunner.class);

  public static void run(Runnable task, Runnable onDone, Logger logger) {
    Logger effectiveLogger = logger == null ? defaultLogger : logger;
    new WorkerTask(task, effectiveLogger, onDone).execute();
  }
}
