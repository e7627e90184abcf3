/*
 * Table model over a browse model: rows are the model's items, columns follow ViewItem.allOrders,
 * and each cell returns the whole item, so renderers and row filters pick their field themselves.
 * The TableModelRelay registered in the constructor turns browse model events into table row
 * events.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.Resources;

import java.text.MessageFormat;

import javax.swing.table.AbstractTableModel;

import org.slf4j.LoggerFactory;

class MediaTableModel extends AbstractTableModel {
    private BrowseModel source;

    public MediaTableModel(BrowseModel source) {
        this.source = source;
        source.addListener(new TableModelRelay(this));
    }

    @Override
    public int getColumnCount() {
        return ViewItem.allOrders.size();
    }

    @Override
    public String getColumnName(int column) {
        SortField order = ViewItem.allOrders.get(column);
        // Header text comes from the resource key BrowsePanel.SortBy. followed by the sort field's
        // name.
        return Resources.getString("BrowsePanel.SortBy." + order.getName());
    }

    @Override
    public int getRowCount() {
        return source.getItemCount();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return source.getItem(rowIndex);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        ViewItem item = source.getItem(rowIndex);
        LoggerFactory.getLogger(getClass().getName()).debug(MessageFormat.format("setValueAt {0}, was {1}", aValue, item.getName()));
        // Only column 0 is editable, so edits arrive as a new name string; the cell event fires
        // only if the rename reports success.
        if (source.renamer.rename(item, (String) aValue)) {
            this.fireTableCellUpdated(rowIndex, columnIndex);
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex == 0;
    }
}
