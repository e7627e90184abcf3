/*
 * Table model for the report rows that keeps its dialog and reports every cell as not editable.
 */
package de.lanteno.mediatool.preanalysis;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

class ReportTableModel extends DefaultTableModel {

    final ReportDialog owner;

    ReportTableModel(ReportDialog owner, Vector data, Vector columnNames) {
        super(data, columnNames);
        this.owner = owner;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int mColIndex) {
        return false;
    }
}
