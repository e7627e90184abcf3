/*
 * Which side BorderPainter rounds; BOTH rounds all four corners.
 */
package de.lanteno.swing.button;

public enum Side {
	LEFT,
	RIGHT,
	BOTH;
}
