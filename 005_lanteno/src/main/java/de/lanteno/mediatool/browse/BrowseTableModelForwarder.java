/*
 * Maps each BrowseModel notification to the matching AbstractTableModel row event (inserted,
 * updated or deleted) over the same inclusive row range. The model argument is not used.
 */
package de.lanteno.mediatool.browse;

class BrowseTableModelForwarder implements BrowseModelListener {

    final BrowseTableModel tableModel;

    BrowseTableModelForwarder(BrowseTableModel tableModel) {
        this.tableModel = tableModel;
    }

    @Override
    public void onItemsAdded(BrowseModel model, int start, int end) {
        tableModel.fireTableRowsInserted(start, end);
    }

    @Override
    public void onItemsChanged(BrowseModel model, int start, int end) {
        tableModel.fireTableRowsUpdated(start, end);
    }

    @Override
    public void onItemsRemoved(BrowseModel model, int start, int end) {
        tableModel.fireTableRowsDeleted(start, end);
    }
}
