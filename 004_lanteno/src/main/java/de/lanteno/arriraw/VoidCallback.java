/*
 * Callback that takes no arguments and returns no result.
 */
package de.lanteno.arriraw;

public interface VoidCallback {

  void invoke();

}
