/*
 * Disposes an object while catching any Exception it throws and logging that at debug level. Null
 * is ignored, and Errors still propagate.
 */
package de.lanteno.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Disposables {
  private static Logger LOGGER = LoggerFactory.getLogger(Disposables.class.getName());

  public static void disposeQuietly(final Disposable disposable) {
    if (disposable != null) {
      try {
        disposable.dispose();
      } catch (Exception ex) {
        LOGGER.debug("failed disposing object", ex); //$NON-NLS-1$
      }
    }
  }
}
