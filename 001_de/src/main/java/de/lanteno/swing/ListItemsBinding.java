package de.lanteno.swing;

import javafx.collections.ObservableList;

import javax.swing.JList;

/**
 * Keeps a list's items (its model must be an ObservableCollection) equal to an observable list.
 */
class ListItemsBinding<T> extends ListBinding<T> {

    private final JList<? super T> list;

    @SuppressWarnings("unchecked")
    ListItemsBinding(JList<? super T> list, ObservableList<T> items) {
        super(list, (ObservableCollection<? super T>) (ObservableCollection<?>) asListLikeModel(list.getModel()), items);
        this.list = list;
    }

    @Override
    protected boolean isSelectedIndex(int index) {
        return list.isSelectedIndex(index);
    }

    @Override
    protected void restoreSelection(int newIndex) {
        list.addSelectionInterval(newIndex, newIndex);
    }
}
