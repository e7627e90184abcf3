/*
 * The side of a rendered cell on which SeparatorPanel puts its separator.
 */
package de.lanteno.swing;

public enum SeparatorPosition
{
	BEFORE, AFTER
}
