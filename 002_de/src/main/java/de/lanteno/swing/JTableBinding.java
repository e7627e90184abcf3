package de.lanteno.swing;

import javafx.collections.ObservableList;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class JTableBinding<T> extends ListBinding<T>
{

    private final ListSelectionModel selectionModel;

    protected JTableBinding(JTable table, ObservableList<T> items) {
        // The table model itself must be an ItemList, otherwise IllegalArgumentException is
        // thrown.
        super(table, toTableLikeModel(table.getModel()), items);
        this.selectionModel = table.getSelectionModel();
    }

    @Override
    protected boolean isSelected(int i) {
        return selectionModel.isSelectedIndex(i);
    }

    @Override
    protected void selectIndex(int i) {
        // Adds row i to the selection and keeps rows that are already selected.
        this.selectionModel.addSelectionInterval(i, i);
    }
}
