package de.lanteno.swing;

import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * A list model of items that an editable list can rename in place: an edited value is handed with
 * its item to the updater, and only items passing the filter are editable.
 */
public class PredicateListModel<T> extends ArrayListModel<T> implements EditableListModel<T> {

    private final BiConsumer<T, Object> updater;
    private final Predicate<T> filter;

    public PredicateListModel(BiConsumer<T, Object> updater, Predicate<T> filter) {
        this.updater = updater;
        this.filter = filter;
    }

    @Override
    public boolean isCellEditable(int index) {
        return filter.test(getElementAt(index));
    }

    @Override
    public T getValueAt(int index) {
        return getElementAt(index);
    }

    @Override
    public void setValueAt(Object value, int index) {
        updater.accept(getElementAt(index), value);
        fireContentsChanged(this, index, index);
    }
}
