/*
 * Swing action that selects or deselects columns through a TableSelectionHelper, either only the
 * table's currently selected columns or all columns; the two constructor flags fix which of the
 * four operations runs.
 */
package de.lanteno.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ColumnSelectionAction extends AbstractAction {

  private boolean selectedOnly;
  private boolean selecting;
  final TableSelectionHelper owner;

  public ColumnSelectionAction(TableSelectionHelper owner, boolean selectedOnly, boolean selecting) {
    this.owner = owner;
    this.selectedOnly = selectedOnly;
    this.selecting = selecting;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (selectedOnly) {
      // The selection is read when the action fires; with no selected columns the loop does
      // nothing.
      int[] selectedColumns = owner.table.getSelectedColumns();
      for (int i = 0; i < selectedColumns.length; i++) {
        if (selecting) {
          owner.selectColumn(selectedColumns[i]);
        } else {
          owner.deselectColumn(selectedColumns[i]);
        }
      }
    } else {
      if (selecting) {
        owner.selectAllColumns();
      } else {
        owner.deselectAllColumns();
      }
    }
  }
}
