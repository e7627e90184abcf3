/*
 * Changes a JTable's column selection through the table's own selection calls, either one column
 * or all of them at once.
 */
package de.lanteno.swing;

import javax.swing.JTable;

/**
 * Selects and deselects whole columns of a table; {@link ColumnSelectionAction} works through it.
 */
class TableSelectionHelper {

  final JTable table;

  TableSelectionHelper(JTable table) {
    this.table = table;
  }

  void selectColumn(int column) {
    table.addColumnSelectionInterval(column, column);
  }

  void deselectColumn(int column) {
    table.removeColumnSelectionInterval(column, column);
  }

  void selectAllColumns() {
    // With no columns, setColumnSelectionInterval(0, -1) would throw IllegalArgumentException, so
    // the call is skipped.
    if (table.getColumnCount() > 0) {
      table.setColumnSelectionInterval(0, table.getColumnCount() - 1);
    }
  }

  void deselectAllColumns() {
    // Clears the column selection model directly; row selection is left alone.
    table.getColumnModel().getSelectionModel().clearSelection();
  }
}
