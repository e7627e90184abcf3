package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;

/**
 * Available date types for the {@link DateFilter2}.
 * 
 */
public enum DateType {

    /**
     * The filter's criterion checks the creation date of files.
     */
    CREATED(Resources.getString("File.CreatedTimestamp")), 

    /**
     * The filter's criterion checks the modification date of files.
     */
    LAST_MODIFIED(Resources.getString("File.LastModifiedTimestamp")),

    /**
     * The filter's criterion checks the recording date of the clip.
     */
    RECORDED(Resources.getString("File.Recorded"));

    /**
     * Resolved once through Resources when the enum is initialised.
     */
    private final String label;

    private DateType(String label) {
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
