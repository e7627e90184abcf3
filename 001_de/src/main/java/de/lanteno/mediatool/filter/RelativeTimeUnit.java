/*
 * Time units from minutes to years, each labelled with localized text that is fetched from
 * Resources when the enum class is initialized.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;

public enum RelativeTimeUnit {
	MINUTES(Resources.getText("TimeUnit.MINUTES")),
	HOURS(Resources.getText("TimeUnit.HOURS")), 
	DAYS(Resources.getText("TimeUnit.DAYS")), 
	WEEKS(Resources.getText("TimeUnit.WEEKS")), 
	MONTHS(Resources.getText("TimeUnit.MONTHS")), 
	YEARS(Resources.getText("TimeUnit.YEARS"));
	
	private final String label;

	private RelativeTimeUnit(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}
	
	/**
	 * toString yields the label, so the unit shows as readable text wherever it is rendered as a
	 * string.
	 */
	@Override
	public String toString() {
		return getLabel();
	}

}
