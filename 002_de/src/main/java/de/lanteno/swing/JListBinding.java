package de.lanteno.swing;

import javafx.collections.ObservableList;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

public class JListBinding<T> extends ListBinding<T>
{
    private final ListSelectionModel selectionModel;

    protected JListBinding(JList<? super T> list, ObservableList<T> items) {
        super(list, toListLikeModel(list.getModel()), items);
        // Captured after the super constructor has returned.
        this.selectionModel = list.getSelectionModel();
    }

    @Override
    protected boolean isSelected(int i) {
        return selectionModel.isSelectedIndex(i);
    }

    @Override
    protected void selectIndex(int i) {
        // Adds index i to the current selection and keeps indices that are already selected.
        this.selectionModel.addSelectionInterval(i, i);
    }
}
