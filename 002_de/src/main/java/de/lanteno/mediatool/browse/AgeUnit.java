/*
 * Lists time units for an age, each carrying a display label fetched from Resources once when the
 * enum initializes; toString returns that label, so any code that prints a constant shows the
 * localized text rather than the constant name.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.Resources;

public enum AgeUnit {
    MINUTES (Resources.getString("TimeUnit.MINUTES")),
    HOURS (Resources.getString("TimeUnit.HOURS")),
    DAYS (Resources.getString("TimeUnit.DAYS")),
    WEEKS (Resources.getString("TimeUnit.WEEKS")),
    MONTHS (Resources.getString("TimeUnit.MONTHS")),
    YEARS (Resources.getString("TimeUnit.YEARS"));
    
    private final String label;
    
    private AgeUnit(String label) {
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
