package de.lanteno.mediatool.browse;

/**
 * Logical sections of the browse panel toolbar.
 */
enum ToolbarSection {
	/**
	 * values() returns the sections in this declaration order.
	 */
	VIEW_MODE,

	ADJUSTMENTS,

	SORTING,

	QUICKFILTERS,

	FILTERS
}
