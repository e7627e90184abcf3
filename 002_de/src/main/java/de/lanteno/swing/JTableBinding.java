/*
 * ListBinding for a JTable: the table model, passed through asListLikeTableModel, is the mirror
 * target, and rows are selected through the table's selection model.
 */
package de.lanteno.swing;

import javafx.collections.ObservableList;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class JTableBinding<T> extends ListBinding<T>
{

    private final ListSelectionModel selectionModel;

    @SuppressWarnings("unchecked")
    protected JTableBinding(JTable table, ObservableList<T> items) {
        super(table, (ObservableCollection<? super T>) (ObservableCollection<?>) asListLikeTableModel(table.getModel()), items);
        this.selectionModel = table.getSelectionModel();
    }

    @Override
    protected boolean isSelectedIndex(int i) {
        return selectionModel.isSelectedIndex(i);
    }

    @Override
    protected void restoreSelection(int i) {
        // Adds row i to the selection without clearing rows that are already selected.
        this.selectionModel.addSelectionInterval(i, i);
    }
}
