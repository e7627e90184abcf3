package de.lanteno.inject.debug;

import de.lanteno.process.AppDirectories;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Debug mode is on while a file named .debug exists in the app directory. The check is read once
 * and cached for the life of the class.
 */
public class DebugMode {

    private static final String DEBUG_SUFFIX = ".debug";

    private static final Logger logger = LoggerFactory.getLogger(DebugMode.class);

    /**
     * Flag file for enabling additional debugging.
     */
    private static final File debugFile = new File(getDebugFile(), DEBUG_SUFFIX);

    /**
     * Null means the flag file has not been checked yet.
     */
    private static Boolean debugEnabled = null;

    /**
     * @return Whether the <code>.debug</code> flag file exists.
     */
    public static boolean isDebugEnabled() {
        // Only the first call looks at the disk. A flag file created or deleted by another process
        // later is not seen.
        if (debugEnabled == null) {
            debugEnabled = debugFile.exists();
        }
        return debugEnabled;
    }

    /**
     * Enables/ disables debug mode flag file <code>.debug</code>. Only works if the app name has been set using
     * system property <code>de.lanteno.app.storage.appName</code>.
     *
     * @param enabled Should debug mode be on?
     */
    public synchronized static void setDebugEnabled(boolean enabled) {
        try {
            // Already in the requested state, so neither the file nor the cache is touched.
            if (isDebugEnabled() == enabled) {
                return;
            }
            if (enabled) {
                // Opening and closing the stream creates an empty flag file; only its existence
                // matters.
                new FileOutputStream(debugFile).close();
            } else {
                if (!debugFile.delete()) {
                    logger.warn("Unable to delete debug mode file {}", debugFile);
                    // The cache stays unchanged, so isDebugEnabled keeps reporting true after a
                    // failed delete.
                    return;
                }
            }
            // Updated only after the file change succeeded, keeping the cache in step with the
            // disk.
            debugEnabled = enabled;
        } catch (IOException ex) {
            logger.warn("Unable to create debug mode file {}", debugFile, ex);
        }
    }

    /**
     * Get logger for specified <code>cls</code>. If debug mode is enabled use specified
     * <code>debugLevel</code>.
     *
     * @param cls        Class that is associated with logger.
     * @param debugLevel Level to set (if debug mode is enabled).
     * @return Configured logger.
     */
    public static Logger getLogger(Class<?> cls, Level debugLevel) {
        Logger log = LoggerFactory.getLogger(cls);
        if (isDebugEnabled()) {
            // The level is changed only while debug mode is on; otherwise the configured level is
            // kept.
            applyLogLevel(log, debugLevel);
        }
        return log;
    }

    /**
     * Set log level of specified <code>log</code> to given <code>level</code>. This uses internals of logback
     * and does nothing if the logger is not a logback logger.
     *
     * @param log   The logger to set the log level to.
     * @param level Level to set.
     */
    public static void applyLogLevel(Logger log, Level level) {
        // Loggers from any other SLF4J binding are left untouched, without error.
        if (log instanceof ch.qos.logback.classic.Logger) {
            ch.qos.logback.classic.Logger logback = (ch.qos.logback.classic.Logger) log;
            // The SLF4J level has to be mapped because logback uses its own Level type.
            switch (level) {
                case ERROR:
                    logback.setLevel(ch.qos.logback.classic.Level.ERROR);
                    break;
                case WARN:
                    logback.setLevel(ch.qos.logback.classic.Level.WARN);
                    break;
                case INFO:
                    logback.setLevel(ch.qos.logback.classic.Level.INFO);
                    break;
                case DEBUG:
                    logback.setLevel(ch.qos.logback.classic.Level.DEBUG);
                    break;
                case TRACE:
                    logback.setLevel(ch.qos.logback.classic.Level.TRACE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * @return Directory of the app that holds the debug mode flag file.
     */
    private static File getDebugFile() {
        // Runs once during static initialisation, when debugFile is built.
        return AppDirectories.getAppDirectory(getAppName());
    }

    private static String getAppName() {
        String result = System.getProperty("de.lanteno.app.storage.appName");
        // A missing property only logs a warning and does not fail class initialisation.
        if (result == null) {
            logger.warn("No app name set, use system property de.lanteno.app.storage.appName to use debug mode");
            return "";
        }
        return result;
    }

}
