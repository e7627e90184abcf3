package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.Resources;

public enum NumericMatchMode {
	AT_BEST(Resources.getMessage("MatchMode.AT_BEST")),
	AT_LEAST(Resources.getMessage("MatchMode.AT_LEAST")),
	IS(Resources.getMessage("MatchMode.IS")),
	IS_NOT(Resources.getMessage("MatchMode.IS_NOT"));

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
