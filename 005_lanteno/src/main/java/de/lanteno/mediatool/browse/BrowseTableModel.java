/*
 * Shows a BrowseModel as a Swing table with one row per item. Every cell of a row returns the
 * whole BrowseItem, and the column count and header texts come from BrowseColumn.COLUMNS. The
 * constructor registers a forwarder that turns model notifications into table events. Only column
 * 1 is editable, and an edit renames the item through the model's renamer.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.Resources;

import java.text.MessageFormat;

import javax.swing.table.AbstractTableModel;

import org.slf4j.LoggerFactory;

class BrowseTableModel extends AbstractTableModel {

    private BrowseModel browse;

    public BrowseTableModel(BrowseModel browse) {
        this.browse = browse;
        browse.addListener(new BrowseTableModelForwarder(this));
    }

    @Override
    public int getColumnCount() {
        return BrowseColumn.COLUMNS.size();
    }

    @Override
    public String getColumnName(int column) {
        // Header text is looked up under "BrowsePanel.TableColumns." followed by the column's key.
        return Resources.getText("BrowsePanel.TableColumns." + BrowseColumn.COLUMNS.get(column).getKey());
    }

    @Override
    public int getRowCount() {
        return browse.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return browse.getItem(rowIndex);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        BrowseItem bsc = browse.getItem(rowIndex);
        LoggerFactory.getLogger(getClass().getName())
            .debug(MessageFormat.format("setValueAt {0}, was {1}", aValue, bsc.getDisplayName()));
        // The value must be a String; the cell update is fired only when the rename succeeds.
        boolean success = browse.store.renameEntry(bsc, (String) aValue);
        if (success) {
            this.fireTableCellUpdated(rowIndex, columnIndex);
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex == 1;
    }
}
