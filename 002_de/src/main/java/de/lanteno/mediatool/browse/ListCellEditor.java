/*
 * A cell editor for the item list that hands the shared EditorTextField the list's fixed cell size
 * on every edit request.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing.ObjectCellEditor;

import java.awt.Component;

import javax.swing.JList;

public class ListCellEditor extends ObjectCellEditor {

  public ListCellEditor() {
    super(new EditorTextField());
  }

  @Override
  public Component getEditorComponent(JList list, Object value, boolean isSelected, int index) {
    EditorTextField editorComponent = (EditorTextField) this.editorComponent;
    // Set before delegating, because the field's setBounds computes width and position from these
    // values.
    editorComponent.fixedCellWidth = list.getFixedCellWidth();
    editorComponent.fixedCellHeight = list.getFixedCellHeight();
    return super.getEditorComponent(list, value, isSelected, index);
  }
}
