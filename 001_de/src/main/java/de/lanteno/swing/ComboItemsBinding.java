package de.lanteno.swing;

import javafx.collections.ObservableList;

import javax.swing.JComboBox;

/**
 * Keeps a combo box's items (its model must be an ObservableCollection, e.g. ObservableComboModel)
 * equal to an observable list.
 */
class ComboItemsBinding<T> extends ListBinding<T> {

    private final JComboBox<? super T> comboBox;

    @SuppressWarnings("unchecked")
    ComboItemsBinding(JComboBox<? super T> comboBox, ObservableList<T> items) {
        super(comboBox, (ObservableCollection<? super T>) (ObservableCollection<?>) asListLikeModel(comboBox.getModel()), items);
        this.comboBox = comboBox;
    }

    @Override
    protected boolean isSelectedIndex(int index) {
        return comboBox.getSelectedIndex() == index;
    }

    @Override
    protected void restoreSelection(int newIndex) {
        comboBox.setSelectedIndex(newIndex);
    }
}
