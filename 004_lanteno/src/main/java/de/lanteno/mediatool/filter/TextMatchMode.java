/*
 * Text comparison modes, each with a label taken from resources when the enum is loaded; toString
 * returns that label.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;

public enum TextMatchMode {
    IS(Resources.f("MatchMode.IS")),
    IS_NOT(Resources.f("MatchMode.IS_NOT")),
    CONTAINS(Resources.f("MatchMode.CONTAINS")),
    DOES_NOT_CONTAIN(Resources.f("MatchMode.DOES_NOT_CONTAIN")),
    ;

    private String label;

    TextMatchMode(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
