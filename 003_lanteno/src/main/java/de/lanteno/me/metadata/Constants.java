/*
 * Shared string constants for a metadata format name and a target name.
 */
package de.lanteno.me.metadata;

public class Constants {
	public static final String XMP_FORMAT = "xmp";
	public static final String KYNO_TARGET = "kyno";
}
