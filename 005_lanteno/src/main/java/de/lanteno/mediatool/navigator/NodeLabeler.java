package de.lanteno.mediatool.navigator;

import de.lanteno.base.Named;

public class NodeLabeler {
    /**
     * Named values use their name and anything else uses toString, so a null value throws.
     */
    public String labelOf(Object value, boolean isSelected, boolean expanded, boolean isLeaf, int row, boolean hasFocus) {
        if (value instanceof Named) {
            return ((Named) value).getName();
        }
        return value.toString();
    }
}
