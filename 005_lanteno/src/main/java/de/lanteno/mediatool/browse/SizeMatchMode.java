/*
 * Less-than or greater-than choice for the file-size filter, each showing a localized label
 * through toString.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.Resources;

public enum SizeMatchMode {
	LESS(Resources.getText("MatchMode.LESS")),
	GREATER(Resources.getText("MatchMode.GREATER"));

	private final String label;

	SizeMatchMode(String label) {
		this.label = label;
	}

	public String getLabel() {
		return this.label;
	}

	@Override public String toString() {
		return getLabel();
	}
}
