package de.lanteno.swing.builder;

/**
 * Receives the DialogResult when a dialog is closed.
 */
@FunctionalInterface
public interface ResultCallback {
  /**
   * Called after hiding and before dispose. It is not called for Escape, Meta+W or the window
   * close box.
   */
  void call(DialogResult result);
}
