/*
 * How a ButtonDialog was closed, as reported by getResult and ResultListener.
 */
package de.lanteno.swing.dialog;

public enum DialogResult {
	OK,
	CANCELLED,
	WINDOW_CLOSED;
}
