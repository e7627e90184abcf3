/*
 * Tag filter modes, each holding a localized label that is fetched when the enum loads and
 * returned by both getLabel and toString.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.Resources;

public enum TagMatchMode {
	IS_TAGGED_AS(Resources.getText("MatchMode.IS_TAGGED_AS")),
	IS_NOT_TAGGED_AS(Resources.getText("MatchMode.IS_NOT_TAGGED_AS")),
	HAS_ANY_TAG(Resources.getText("MatchMode.HAS_ANY_TAG")),
	HAS_NO_TAG(Resources.getText("MatchMode.HAS_NO_TAG"));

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
