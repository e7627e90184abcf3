/*
 * Chooses whether the compatibility filter keeps compatible or incompatible items.
 */
package de.lanteno.mediatool.filter;

public enum CompatibilityMode {
	COMPATIBLE_FILES,
	INCOMPATIBLE_FILES
}
