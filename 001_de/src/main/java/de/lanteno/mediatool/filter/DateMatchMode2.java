/*
 * Lists how a date filter compares a timestamp with its bounds: before, after or between. Each
 * entry has a label from resource text that toString returns.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;

public enum DateMatchMode2 {

	BEFORE (Resources.getText("MatchMode.BEFORE")),
	AFTER (Resources.getText("MatchMode.AFTER")),
	BETWEEN (Resources.getText("MatchMode.BETWEEN"));

	private final String label;

	private DateMatchMode2(String label) {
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
