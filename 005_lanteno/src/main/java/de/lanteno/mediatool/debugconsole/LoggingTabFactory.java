/*
 * Hands out a new logging tab descriptor on each call.
 */
package de.lanteno.mediatool.debugconsole;

public class LoggingTabFactory {
    public LoggingTabDescriptor createLoggingTab() {
        return new LoggingTabDescriptor();
    }
}
