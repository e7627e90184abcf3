/*
 * Uncaught-exception handler that logs the throwable and its thread name to MediaTool.logger,
 * using "<unknown>" when no thread is given.
 */
package de.lanteno.mediatool;

public class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(final Thread thread, final Throwable exception) {

		final String threadName = thread != null ? thread.getName() : "<unknown>";

		MediaTool.logger.error("Uncaught exception in thread " + threadName + ":", exception);
	}
}
