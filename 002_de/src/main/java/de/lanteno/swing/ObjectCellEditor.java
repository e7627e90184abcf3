/*
 * Reuses DefaultCellEditor with a text field, check box or combo box as the editor of list cells.
 * The value's text is pushed into the component through the delegate, and the same component is
 * returned on each call.
 */
package de.lanteno.swing;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;

public class ObjectCellEditor extends DefaultCellEditor implements ListCellEditor {
  public ObjectCellEditor(final JTextField textField) {
    super(textField);
  }

  public ObjectCellEditor(final JCheckBox checkBox) {
    super(checkBox);
  }

  public ObjectCellEditor(final JComboBox comboBox) {
    super(comboBox);
  }

  @Override
  public Component getEditorComponent(final JList list, final Object value, final boolean isSelected, final int index) {
    delegate.setValue(toText(value));
    return editorComponent;
  }

  /**
   * Returns an empty string for null values and for objects whose toString yields null, so the
   * editor never receives null.
   */
  public String toText(Object value) {
    if (value != null) {
      String text = value.toString();
      if (text != null) {
        return text;
      }
    }
    return "";
  }
}
