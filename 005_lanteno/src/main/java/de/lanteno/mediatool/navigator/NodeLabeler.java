package de.lanteno.mediatool.navigator;

import de.lanteno.base.Nameable;

public class NodeLabeler {
    /**
     * Nameable values use their name and anything else uses toString, so a null value throws.
     */
    public String labelOf(Object value, boolean isSelected, boolean expanded, boolean isLeaf, int row, boolean hasFocus) {
        if (value instanceof Nameable) {
            return ((Nameable) value).getName();
        }
        return value.toString();
    }
}
