/*
 * Table model over a list of result maps. setRows replaces the rows, takes the columns as the
 * sorted union of all keys, and then notifies listeners that structure and data changed. A row
 * without a given key shows null in that column.
 */
package de.lanteno.solr.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.table.AbstractTableModel;

class ResultTableModel extends AbstractTableModel {

    private List<Map<String, Object>> rows;
    private final List<String> columnNames = new ArrayList<>();
    final QueryDialog dialog;

    ResultTableModel(QueryDialog queryDialog) {
        this.dialog = queryDialog;
    }

    synchronized void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
        columnNames.clear();
        // The TreeSet drops duplicate keys and sorts the names. For example, rows {id,title} and
        // {id,size} give columns id, size, title.
        Set<String> columns = new TreeSet<>();
        for (int i = 0; i < this.rows.size(); i++) {
            columns.addAll(this.rows.get(i).keySet());
        }
        columnNames.addAll(columns);
        dialog.logger.debug("updating with " + this.rows.size() + " results, " + columnNames.size() + " columns");
        // The structure change is fired first so the table rebuilds its columns from the new names
        // before it reads data.
        fireTableStructureChanged();
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return rows != null ? rows.size() : 0;
    }

    @Override
    public int getColumnCount() {
        // Before the first setRows there are no rows, so zero columns are reported as well.
        return rows != null ? columnNames.size() : 0;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Assumes setRows has already run. Before that, rows is null, but getRowCount is zero, so
        // a table will not ask for cells.
        Map<String, Object> row = rows.get(rowIndex);
        return row.get(columnNames.get(columnIndex));
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnNames.get(columnIndex);
    }
}
