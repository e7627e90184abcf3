package de.lanteno.swing.plaf.dark;

import java.awt.Rectangle;

/**
 * Types shared by the list delegates of the dark look and feel.
 */
public final class GenericListUI {

    private GenericListUI() {
    }

    /**
     * A list whose items can be edited in place on a click, unless it selects on double clicks.
     */
    public interface DoubleClickSupport {

        boolean isUsingDoubleClickListSelectionMode();

        /**
         * The bounds of the item's rendered component, centered in its cell.
         */
        Rectangle getPreferredCellBounds(int index);

        void startCellEditing(int index);
    }
}
