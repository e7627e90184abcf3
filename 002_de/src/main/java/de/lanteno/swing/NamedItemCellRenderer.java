/*
 * List cell renderer that shows the name of Named2 values and passes every other value, including
 * null, unchanged to the default renderer.
 */
package de.lanteno.swing;

import de.lanteno.base.Named2;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

final class NamedItemCellRenderer extends DefaultListCellRenderer {

  @SuppressWarnings("unchecked")
  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
      boolean cellHasFocus) {
    Object item = value instanceof Named2 ? ((Named2) value).getName() : value;
    return super.getListCellRendererComponent(list, item, index, isSelected, cellHasFocus);
  }
}
