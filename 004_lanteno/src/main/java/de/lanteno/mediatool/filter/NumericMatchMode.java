/*
 * Comparison modes for numeric filters, each with a label taken from resources when the enum is
 * loaded; toString returns that label.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;

public enum NumericMatchMode {
    AT_BEST(Resources.f("MatchMode.AT_BEST")),
    AT_LEAST(Resources.f("MatchMode.AT_LEAST")),
    IS(Resources.f("MatchMode.IS")),
    IS_NOT(Resources.f("MatchMode.IS_NOT"))
    ;

    private final String label;

    NumericMatchMode(String label) {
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
