/*
 * Views that BrowserView.setViewMode can switch between.
 */
package de.lanteno.mediatool.filter;

public enum ViewMode2 {
	
	PLAYER,
	DESCRIPTIVE_METADATA,
	SUBCLIPS;
	
}
