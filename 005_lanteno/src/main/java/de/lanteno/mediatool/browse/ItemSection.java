/*
 * Names the three sections an item browser view can show via setSection.
 */
package de.lanteno.mediatool.browse;

public enum ItemSection {

	 PLAYER,
	 DESCRIPTIVE_METADATA,
	 SUBCLIPS

}
