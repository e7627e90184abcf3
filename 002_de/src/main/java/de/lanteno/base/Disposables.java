package de.lanteno.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for managing {@link Disposable} objects.
 */
public class Disposables {

    /**
     * Failures are only reported at debug level, so they stay hidden unless debug logging is
     * enabled.
     */
    private static Logger log = LoggerFactory.getLogger(Disposables.class.getName());

    /**
     * Disposes of the given object by calling {@link Disposable#dispose()} if the
     * argument is not null. Failure to dispose will only be logged (debug level).
     *
     * @param disposable (possibly null) Object to be disposed
     */
    public static void dispose(final Disposable disposable) {

        // A null argument is a no-op, so callers may pass fields that were never set.
        if (disposable != null) {
            try {
                disposable.dispose();
            } catch (Exception e) {
                // Only Exception is caught, so Errors still propagate.
                log.debug("failed disposing object", e);
            }
        }
    }
}
