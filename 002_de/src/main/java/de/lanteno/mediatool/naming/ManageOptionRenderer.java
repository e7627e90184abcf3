package de.lanteno.mediatool.naming;

import de.lanteno.base.Named2;
import de.lanteno.swing.SeparatorCellRenderer;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Wraps the preset renderer. No entry has a separator after it, and only the manage sentinel, matched by
 * identity, gets a separator above it.
 */
class ManageOptionRenderer extends SeparatorCellRenderer<Named2> {

    final PresetSelector selector;

    ManageOptionRenderer(PresetSelector selector, ListCellRenderer delegate) {
        super(delegate);
        this.selector = selector;
    }

    @Override
    protected boolean hasSeparatorAfter(JList list, Object node, int index) {
        return false;
    }

    @Override
    protected boolean hasSeparatorBefore(JList list, Object value, int index) {
        if (value == PresetSelector.MANAGE_OPTION) {
            return true;
        }
        return false;
    }
}
