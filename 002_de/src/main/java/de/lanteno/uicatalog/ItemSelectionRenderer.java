/*
 * Wraps a delegate list renderer and asks SeparatorCellRenderer for a separator just before the
 * one given item, never after any item.
 */
package de.lanteno.uicatalog;

import de.lanteno.base.Named2;
import de.lanteno.swing.SeparatorCellRenderer;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

final class ItemSelectionRenderer extends SeparatorCellRenderer<Named2> {
    final Named2 item;

    ItemSelectionRenderer(ListCellRenderer delegate, Named2 item) {
        super(delegate);
        this.item = item;
    }

    @Override
    protected boolean hasSeparatorAfter(JList list, Object value, int index) {
        return false;
    }

    @Override
    protected boolean hasSeparatorBefore(JList list, Object value, int index) {
        // Identity comparison, so an equal but distinct object gets no separator.
        return value == item;
    }
}
