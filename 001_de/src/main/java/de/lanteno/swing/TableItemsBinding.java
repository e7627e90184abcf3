package de.lanteno.swing;

import javafx.collections.ObservableList;

import javax.swing.JTable;

/**
 * Keeps a table's rows (its model must be an ObservableCollection) equal to an observable list.
 */
class TableItemsBinding<T> extends ListBinding<T> {

    private final JTable table;

    @SuppressWarnings("unchecked")
    TableItemsBinding(JTable table, ObservableList<T> items) {
        super(table, (ObservableCollection<? super T>) (ObservableCollection<?>) asListLikeTableModel(table.getModel()), items);
        this.table = table;
    }

    @Override
    protected boolean isSelectedIndex(int index) {
        return table.getSelectionModel().isSelectedIndex(table.convertRowIndexToView(index));
    }

    @Override
    protected void restoreSelection(int newIndex) {
        int row = table.convertRowIndexToView(newIndex);
        table.getSelectionModel().addSelectionInterval(row, row);
    }
}
