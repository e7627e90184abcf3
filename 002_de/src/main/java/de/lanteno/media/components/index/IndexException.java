/*
 * Unchecked exception for index failures. Its constructors are package-private, so only this
 * package creates it.
 */
package de.lanteno.media.components.index;

public class IndexException extends RuntimeException {
  IndexException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }

  IndexException(Throwable pCause) {
    super(pCause);
  }
}
