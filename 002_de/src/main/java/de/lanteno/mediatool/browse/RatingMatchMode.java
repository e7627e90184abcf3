/*
 * Rating comparison modes for filters: equal to, at least, or at most a level, each with a
 * localized label.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.Resources;

public enum RatingMatchMode {
    EQUALS(Resources.getString("MatchMode.EQUALS")),
    MINIMUM(Resources.getString("MatchMode.MINIMUM")),
    MAXIMUM(Resources.getString("MatchMode.MAXIMUM"));

    private final String label;

    @Override public String toString() {
        return getLabel();
    }
    RatingMatchMode(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }


}
