/*
 * Coarse operating-system groups that the OsType constants map onto.
 */
package de.lanteno.process;

public enum OsFamily {
	MAC, WINDOWS, UNIX, OTHER;
}
