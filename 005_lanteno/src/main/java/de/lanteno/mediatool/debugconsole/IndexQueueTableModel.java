/*
 * Table model for index queue requests with three text columns: path, source and priority. Every
 * column reports String, so one renderer draws every cell. Null values show as "-".
 */
package de.lanteno.mediatool.debugconsole;

import static de.lanteno.mediatool.Resources.getText;

import de.lanteno.media.components.index.IndexRequest;
import de.lanteno.swing.ArrayTableModel;

/**
 * Rows are IndexRequest items held by the ArrayTableModel base.
 */
class IndexQueueTableModel extends ArrayTableModel<IndexRequest> {
    @SuppressWarnings("FieldCanBeLocal")
    final IndexQueueDialog dialog;

    IndexQueueTableModel(IndexQueueDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    protected Object getCellValue(IndexRequest item, int rowIndex, int columnIndex) {
        // Column index maps to getter: 0 path, 1 source, 2 priority.
        switch (columnIndex) {
            case 0:
                return toDisplayText(item.getPath());
            case 1:
                return toDisplayText(item.getSource());
            case 2:
                return toDisplayText(item.getPriority());
        }
        // Any index outside 0 to 2 reaches this throw.
        throw new IndexOutOfBoundsException("Index " + columnIndex);
    }

    /**
     * Null becomes "-". Any other value uses its toString, so a priority of 5 shows "5".
     */
    private String toDisplayText(Object context) {
        if (context == null) {
            return "-";
        }
        return context.toString();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // A single class for every column matches the String renderer set in IndexQueueDialog.
        return String.class;
    }

    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return getText("DebugConsole.IndexQueue.Columns.Path");
            case 1:
                return getText("DebugConsole.IndexQueue.Columns.Source");
            case 2:
                return getText("DebugConsole.IndexQueue.Columns.Priority");
        }
        throw new IndexOutOfBoundsException("Index " + columnIndex);
    }

    /**
     * Plain delegation to the base check.
     */
    @Override
    public boolean containsElement(IndexRequest item) {
        return super.containsElement(item);
    }
}
