/*
 * Side of the button row that an extra ButtonDialog component is tagged with.
 */
package de.lanteno.swing.dialog;

public enum ButtonPosition {
	LEFT,
	RIGHT
}
