/*
 * List cell renderer that maps each value through a Guava Function and lets the default renderer
 * display the result, so the list shows a derived value while the model keeps the original
 * objects.
 */
package de.lanteno.swing;

import com.google.common.base.Function;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

final class FunctionCellRenderer extends DefaultListCellRenderer {

  final Function function;

  FunctionCellRenderer(Function function) {
    this.function = function;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
      boolean cellHasFocus) {
    Object item = function.apply(value);
    return super.getListCellRendererComponent(list, item, index, isSelected, cellHasFocus);
  }
}
