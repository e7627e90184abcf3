/*
 * Target platform of an update, set from the feed enclosure's os attribute.
 */
package de.lanteno.mediatool.update;

public enum OperatingSystem {
	MACOS,
	WINDOWS;
}
