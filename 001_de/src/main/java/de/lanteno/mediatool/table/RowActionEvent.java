/*
 * ActionEvent that also carries a table row index, whose meaning is set by its creator
 * (ButtonCellEditorRenderer passes a model row), plus a reference to the renderer that created it;
 * each constructor mirrors one ActionEvent constructor and adds these two values.
 */
package de.lanteno.mediatool.table;

import java.awt.event.ActionEvent;

public class RowActionEvent extends ActionEvent {
  private final int row;
  final ButtonCellEditorRenderer owner;

  public RowActionEvent(ButtonCellEditorRenderer owner, Object source, int id, String command, int row) {
    super(source, id, command);
    this.owner = owner;
    this.row = row;
  }

  public RowActionEvent(ButtonCellEditorRenderer owner, Object source, int id, String command, int modifiers, int row) {
    super(source, id, command, modifiers);
    this.owner = owner;
    this.row = row;
  }

  public RowActionEvent(ButtonCellEditorRenderer owner, Object source, int id, String command, long when, int modifiers, int row) {
    super(source, id, command, when, modifiers);
    this.owner = owner;
    this.row = row;
  }

  /**
   * Returns the table row for this action event.
   * 
   * @return the table row
   */
  public int getRow() {
    return row;
  }
}
