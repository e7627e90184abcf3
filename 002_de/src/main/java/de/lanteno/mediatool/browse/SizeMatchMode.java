/*
 * Lists the two size comparisons, less and greater, each with a label from Resources that toString
 * returns for display.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.Resources;

public enum SizeMatchMode {
	LESS (Resources.getString("MatchMode.LESS")), 
	GREATER (Resources.getString("MatchMode.GREATER"));

	private final String label;

	private SizeMatchMode(String label) {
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
