package de.lanteno.swing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over a list of row objects with fixed column names and classes; subclasses give
 * each cell's value from its row object.
 */
public abstract class ColumnTableModel<T> extends AbstractTableModel {

    private final String[] columnNames;
    private final Class<?>[] columnClasses;
    private final List<T> rows = new ArrayList<>();

    protected ColumnTableModel(String[] columnNames, Class<?>[] columnClasses) {
        this.columnNames = columnNames;
        this.columnClasses = columnClasses;
    }

    protected abstract Object getValueAt(T row, int rowIndex, int columnIndex);

    public T getRow(int rowIndex) {
        return rows.get(rowIndex);
    }

    public void addRow(T row) {
        rows.add(row);
        fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
    }

    public void setRows(List<? extends T> newRows) {
        rows.clear();
        rows.addAll(newRows);
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return columnClasses[column];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return getValueAt(rows.get(rowIndex), rowIndex, columnIndex);
    }
}
