/*
 * Lists the two file timestamps a date filter can test, each with a label from resource text that
 * toString returns for display.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;

public enum DateField {

	CREATED (Resources.getText("File.CreatedTimestamp")),
	LAST_MODIFIED (Resources.getText("File.LastModifiedTimestamp"));

	private final String label;

	private DateField(String label) {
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
