package de.lanteno.mediatool;

/**
 * Sets FormPanel's label column count: 3 for REGULAR and 5 for WIDE.
 */
public enum LayoutDensity {

	REGULAR,
	/* Five columns instead of three */
	WIDE;
}
