/*
 * Comparison modes for rating filters, each showing a localized label from Resources through
 * getLabel and toString.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.Resources;

public enum RatingMatchMode {
	IS_NOT(Resources.getText("MatchMode.IS_NOT")),
	IS(Resources.getText("MatchMode.IS")),

	AT_LEAST(Resources.getText("MatchMode.AT_LEAST")),
	AT_BEST(Resources.getText("MatchMode.AT_BEST"));

	private final String label;

	RatingMatchMode(String label) {
		this.label = label;
	}

	public String getLabel() {
		return this.label;
	}

	@Override public String toString() {
		return getLabel();
	}
}
