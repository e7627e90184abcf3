/*
 * Table model over the report's row and column vectors that refuses every cell edit, so the report
 * table is read-only.
 */
package de.lanteno.mediatool.preanalysis;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

class ReportTableModel extends DefaultTableModel {
  final ReportDialog owner;

  ReportTableModel(ReportDialog owner, Vector data, Vector columns) {
    super(data, columns);
    this.owner = owner;
  }

  @Override
  public boolean isCellEditable(int i, int i1) {
    return false;
  }
}
