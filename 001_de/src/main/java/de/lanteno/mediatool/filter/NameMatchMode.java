/*
 * Lists the text comparisons offered for names: contains, does not contain, is and is not. Each
 * entry is shown through its label from resource text.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;

public enum NameMatchMode {

	CONTAINS (Resources.getText("MatchMode.CONTAINS")),
	DOES_NOT_CONTAIN (Resources.getText("MatchMode.DOES_NOT_CONTAIN")),
	IS (Resources.getText("MatchMode.IS")),
	IS_NOT (Resources.getText("MatchMode.IS_NOT"));

	private String label;

	private NameMatchMode(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}

}
