/*
 * Logs each uncaught throwable it receives at error level through MediaTool's logger, naming the
 * thread, or <unknown> if null.
 */
package de.lanteno.mediatool;

/**
 * Logs uncaught exceptions.
 */
public class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        String threadName = (t != null ? t.getName() : "<unknown>");
        MediaTool.logger.error("Uncaught exception in thread " + threadName + ":", e);
    }
}
