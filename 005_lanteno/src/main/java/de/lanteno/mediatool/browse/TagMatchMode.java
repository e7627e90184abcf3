package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.Resources;

public enum TagMatchMode {
	IS_TAGGED_AS(Resources.getMessage("MatchMode.IS_TAGGED_AS")),
	IS_NOT_TAGGED_AS(Resources.getMessage("MatchMode.IS_NOT_TAGGED_AS")),
	HAS_ANY_TAG(Resources.getMessage("MatchMode.HAS_ANY_TAG")),
	HAS_NO_TAG(Resources.getMessage("MatchMode.HAS_NO_TAG"));

	private String label;

	TagMatchMode(String label) {
		this.label = label;
	}

	public String getLabel() {
		return this.label;
	}

	public String toString() {
		return this.label;
	}
}
