/*
 * Two-valued HAS or HAS_NOT choice whose toString returns a label read from Resources when the
 * enum initializes.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;

public enum MatchMode {
	HAS(Resources.getString("MatchMode.HAS")),
	HAS_NOT(Resources.getString("MatchMode.HAS_NO"));

	private String label;

	private MatchMode(String label) {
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
