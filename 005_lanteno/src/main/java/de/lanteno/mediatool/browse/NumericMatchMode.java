/*
 * Comparison modes for numeric filters. Each holds a localized label from Resources, fetched when
 * the enum loads, and toString returns that label.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.Resources;

public enum NumericMatchMode {
	AT_BEST(Resources.getText("MatchMode.AT_BEST")),
	AT_LEAST(Resources.getText("MatchMode.AT_LEAST")),
	IS(Resources.getText("MatchMode.IS")),
	IS_NOT(Resources.getText("MatchMode.IS_NOT"));

	private final String label;

	NumericMatchMode(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	@Override public String toString() {
		return getLabel();
	}
}
