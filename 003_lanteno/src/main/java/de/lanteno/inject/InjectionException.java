/*
 * Unchecked exception the container and providers throw when binding, construction or injection
 * fails, with the cause chained.
 */
package de.lanteno.inject;

public class InjectionException extends RuntimeException {

  public InjectionException(String message) {
    super(message);
  }

  public InjectionException(String message, Exception cause) {
    super(message, cause);
  }

  public InjectionException(Exception cause) {
    super(cause);
  }

}
