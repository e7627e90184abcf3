/*
 * Plain mutable holder of a selected flag and a string value.
 */
package de.lanteno.mediatool.transcoding;

public class PresetSettings {

	public boolean selected;
	
	public String value;
}
