package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;

/**
 * Modes for textual matches.
 * 
 */
public enum TextMatchMode2 {

    /**
     * Returns {@code true} for any item whose string value as returned by the item's extractor method contains the comparision string ignoring its case folding.
     */
    CONTAINS(Resources.getString("MatchMode.CONTAINS")),
    
    /**
     * Returns {@code true} for any item whose string value as returned by the item's extractor method does not contain the comparision string ignoring its case folding.
     */
    DOES_NOT_CONTAIN(Resources.getString("MatchMode.DOES_NOT_CONTAIN")),
    
    /**
     * Returns {@code true} for any item whose string value as returned by the item's extractor method is equal to the comparision string ignoring its case folding.
     */
    IS(Resources.getString("MatchMode.IS")),
    
    /**
     * Returns {@code true} for any item whose string value as returned by the item's extractor method is not equal to the comparision string ignoring its case folding.
     */
    IS_NOT(Resources.getString("MatchMode.IS_NOT"));
    
    /**
     * Resolved once through Resources when the enum is initialised; this enum has no getLabel
     * accessor.
     */
    private String label;
    
    TextMatchMode2(final String label) {
        this.label = label;
    }
    
    @Override
    public String toString() {
        // Returns the localised label, which is what combo boxes display for each mode.
        return label;
    }
}
