package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.Resources;

public enum TextMatchMode {
	IS(Resources.getMessage("MatchMode.IS")),
	IS_NOT(Resources.getMessage("MatchMode.IS_NOT")),
	CONTAINS(Resources.getMessage("MatchMode.CONTAINS")),
	DOES_NOT_CONTAIN(Resources.getMessage("MatchMode.DOES_NOT_CONTAIN"));

	private String label;

	TextMatchMode(String label) {
		this.label = label;
	}

	public String toString() {
		return this.label;
	}
}
