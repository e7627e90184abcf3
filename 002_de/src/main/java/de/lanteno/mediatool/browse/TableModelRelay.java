/*
 * Turns each browse model event into the table's rows inserted, updated or deleted event for the
 * same inclusive index range, so listeners of the table model see each change.
 */
package de.lanteno.mediatool.browse;

class TableModelRelay implements BrowseModelListener {
    final MediaTableModel table;

    TableModelRelay(MediaTableModel table) {
        this.table = table;
    }

    @Override
    public void onItemsAdded(BrowseModel browseModel, int firstIndex, int lastIndex) {
        table.fireTableRowsInserted(firstIndex, lastIndex);
    }

    @Override
    public void onItemsChanged(BrowseModel browseModel, int firstIndex, int lastIndex) {
        table.fireTableRowsUpdated(firstIndex, lastIndex);
    }

    @Override
    public void onItemsRemoved(BrowseModel browseModel, int firstIndex, int lastIndex) {
        table.fireTableRowsDeleted(firstIndex, lastIndex);
    }
}
