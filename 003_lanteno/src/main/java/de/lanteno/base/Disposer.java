/*
 * Disposes an object and swallows any Exception, logging it through the DebugMode logger at debug
 * level; a null argument is ignored and Errors still propagate.
 */
package de.lanteno.base;

import de.lanteno.inject.debug.DebugMode;

import org.slf4j.Logger;
import org.slf4j.event.Level;

public class Disposer {
    private static Logger logger = DebugMode.getLogger(Disposer.class, Level.DEBUG);

    public static void disposeQuietly(Disposable disposable) {
        if (disposable == null) {
            return;
        }

        try {
            disposable.dispose();
        } catch (Exception ioe) {
            logger.debug("failed disposing object", ioe);
        }
    }
}
