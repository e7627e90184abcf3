/*
 * Ordered positions FIRST, MIDDLE and LAST, carrying no data or behaviour.
 */
package de.lanteno.swing.button;

public enum Position {
	FIRST,
	MIDDLE,
	LAST
}
