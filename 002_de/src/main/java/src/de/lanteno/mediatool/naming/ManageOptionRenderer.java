package de.lanteno.mediatool.naming;

import de.lanteno.base.Named2;
import de.lanteno.swing.SeparatorRenderer;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Wraps the preset renderer. No entry is ever a header, and only the manage sentinel, matched by
 * identity, is treated as a separator.
 */
class ManageOptionRenderer extends SeparatorRenderer<Named2> {

    final PresetSelector selector;

    ManageOptionRenderer(PresetSelector selector, ListCellRenderer delegate) {
        super(delegate);
        this.selector = selector;
    }

    @Override
    protected boolean isHeader(JList list, Object node, int index) {
        return false;
    }

    @Override
    protected boolean isSeparator(JList list, Object value, int index) {
        if (value == PresetSelector.MANAGE_OPTION) {
            return true;
        }
        return false;
    }
}
