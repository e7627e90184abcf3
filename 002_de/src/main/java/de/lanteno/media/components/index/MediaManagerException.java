/*
 * Unchecked exception whose constructors are package-private, so only code in this package creates
 * it.
 */
package de.lanteno.media.components.index;

public class MediaManagerException extends RuntimeException {
  
  MediaManagerException(String message, Throwable cause) {
    super(message, cause);
  }
  
  MediaManagerException(Throwable cause) {
    super(cause);
  }
}
