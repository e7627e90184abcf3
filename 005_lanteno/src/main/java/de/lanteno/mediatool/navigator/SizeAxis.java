package de.lanteno.mediatool.navigator;

/**
 * Picks which preferred dimension, width or height, a layout takes from its parent.
 */
public enum SizeAxis
{
	WIDTH, HEIGHT;
}
