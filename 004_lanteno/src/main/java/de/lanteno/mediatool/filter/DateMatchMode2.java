package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;

/**
 * Available match modes for {@link DateFilter2}.
 * 
 */
public enum DateMatchMode2 {

    /**
     * The date is before a specific date.
     */
    BEFORE(Resources.getString("MatchMode.BEFORE")), 

    /**
     * The date is after a specific date.
     */
    AFTER(Resources.getString("MatchMode.AFTER")),

    /**
     * The date is between a beginning and an end date.
     */
    BETWEEN(Resources.getString("MatchMode.BETWEEN"));

    /**
     * Resolved once through Resources when the enum is initialised.
     */
    private final String label;

    private DateMatchMode2(String label) {
        this.label = label;
    }

    /**
     * Returns the label that is shown by the combo box and menu items.
     * 
     * @return the label that is shown by the combo box and menu items.
     */
    public String getLabel() {
        return label;
    }
    
    /**
     * Returns the label that is shown by the combo box and menu items.
     *
     * @return the label that is shown by the combo box and menu items.
     */
    @Override
    public String toString() {
    	// Combo boxes render items with toString, so they show the localised label rather than the
    	// constant name.
    	return getLabel();
    }
}
