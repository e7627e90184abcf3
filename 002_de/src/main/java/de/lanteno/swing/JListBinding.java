/*
 * ListBinding for a JList: the list's model, passed through asListLikeModel, is the mirror target,
 * and selection is read and set through the list's selection model.
 */
package de.lanteno.swing;

import javafx.collections.ObservableList;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

public class JListBinding<T> extends ListBinding<T>
{
    private final ListSelectionModel selectionModel;

    @SuppressWarnings("unchecked")
    protected JListBinding(JList<? super T> list, ObservableList<T> items) {
        super(list, (ObservableCollection<? super T>) (ObservableCollection<?>) asListLikeModel(list.getModel()), items);
        // Captured once, so a selection model installed on the list later is not seen.
        this.selectionModel = list.getSelectionModel();
    }

    @Override
    protected boolean isSelectedIndex(int i) {
        return selectionModel.isSelectedIndex(i);
    }

    @Override
    protected void restoreSelection(int i) {
        this.selectionModel.addSelectionInterval(i, i);
    }
}
