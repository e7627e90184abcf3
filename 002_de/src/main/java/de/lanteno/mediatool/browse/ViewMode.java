/*
 * Layouts of the browse panel; thumbnails load only in GRID mode.
 */
package de.lanteno.mediatool.browse;

public enum ViewMode {
	GRID,
	LIST,
	DETAIL
}
