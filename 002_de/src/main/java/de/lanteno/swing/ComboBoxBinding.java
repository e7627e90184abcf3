package de.lanteno.swing;

import javafx.collections.ObservableList;

import javax.swing.JComboBox;

public class ComboBoxBinding<T> extends ListBinding<T>
{
    /**
     * The combo's model must be an ItemList, otherwise IllegalArgumentException is thrown.
     */
    protected ComboBoxBinding(JComboBox<? super T> combo, ObservableList<T> items) {
        super(combo, toListLikeModel(combo.getModel()), items);
    }

    @Override
    public void unbind() {
        super.unbind();
    }

    @Override
    protected boolean isSelected(int i) {
        return false;
    }

    @Override
    protected void selectIndex(int i) {

    }
}
