/*
 * How a BaseDialog ended: OK, Cancel, or closed some other way.
 */
package de.lanteno.swing.builder;

public enum DialogResult {
  OK, CANCELLED, WINDOW_CLOSED;
}
