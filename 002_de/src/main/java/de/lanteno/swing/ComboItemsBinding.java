/*
 * Binds an observable item list to a combo box model through ListBinding. The model is cast to the
 * collection type the base class expects. Selection handling is reduced to no-ops here.
 */
package de.lanteno.swing;

import javafx.collections.ObservableList;

import javax.swing.JComboBox;

public class ComboItemsBinding<T> extends ListBinding<T>
{
    @SuppressWarnings("unchecked")
    protected ComboItemsBinding(JComboBox<? super T> combo, ObservableList<T> items) {
        super(combo, (ObservableCollection<? super T>) (ObservableCollection<?>) asListLikeModel(combo.getModel()), items);
    }

    @Override
    public void onUnbind() {
        super.onUnbind();
    }

    @Override
    protected boolean isSelectedIndex(int i) {
        return false;
    }

    @Override
    protected void restoreSelection(int i) {

    }
}
