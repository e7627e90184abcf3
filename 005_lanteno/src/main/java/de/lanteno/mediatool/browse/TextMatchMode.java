/*
 * Text comparison modes used by FolderNameFilter, each with a localized label as its display text.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.Resources;

public enum TextMatchMode {
	IS(Resources.getText("MatchMode.IS")),
	IS_NOT(Resources.getText("MatchMode.IS_NOT")),
	CONTAINS(Resources.getText("MatchMode.CONTAINS")),
	DOES_NOT_CONTAIN(Resources.getText("MatchMode.DOES_NOT_CONTAIN"));

	private String label;

	TextMatchMode(String label) {
		this.label = label;
	}

	public String toString() {
		return this.label;
	}
}
