/*
 * Lists the ways a date filter compares dates, each with a label read from Resources at class
 * initialization and returned by toString for display.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.Resources;

public enum DateMatchMode {
	WITHIN_LAST (Resources.getString("MatchMode.WITHIN_LAST")), 
	EXACTLY (Resources.getString("MatchMode.EXACTLY")), 
	BEFORE (Resources.getString("MatchMode.BEFORE")),
	AFTER (Resources.getString("MatchMode.AFTER"));

	private final String label;

	private DateMatchMode(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return getLabel();
	}
}
