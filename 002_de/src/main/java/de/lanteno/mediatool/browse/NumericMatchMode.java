/*
 * Numeric comparison modes for filters, each with a localized label.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.Resources;

public enum NumericMatchMode {
    /**
     * Labels are looked up from resources once, when the enum class is initialised.
     */
    LESS(Resources.getString("GenericNumericMatchMode.LESS")),
    GREATER(Resources.getString("GenericNumericMatchMode.GREATER")),
    EQUALS(Resources.getString("GenericNumericMatchMode.EQUALS"));

    private final String label;

    @Override public String toString() {
        // Returns the label, so lists and combo boxes that show toString display the localized
        // text.
        return getLabel();
    }

    NumericMatchMode(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }


}
