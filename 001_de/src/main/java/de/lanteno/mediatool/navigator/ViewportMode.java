/*
 * Picks which dimension ViewportSizeLayout takes from the parent container.
 */
package de.lanteno.mediatool.navigator;

public enum ViewportMode {
	WIDTH,
	HEIGHT;
}
