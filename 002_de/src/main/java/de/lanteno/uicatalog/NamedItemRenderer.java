/*
 * Lets the default list renderer draw Named2 values by their getName() text instead of toString();
 * any other value, null included, is passed through unchanged.
 */
package de.lanteno.uicatalog;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import de.lanteno.base.Named2;

final class NamedItemRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        Object valueToRender = value instanceof Named2 ? ((Named2) value).getName() : value;
        return super.getListCellRendererComponent(list, valueToRender, index, isSelected, cellHasFocus);
    }
}
