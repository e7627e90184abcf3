package de.lanteno.swing;

import javax.swing.ListModel;

/**
 * A list model whose items can be read, replaced (after an edit in the list) and filtered.
 */
public interface ItemListModel<T> extends ListModel<T> {

    /** @return whether the item at index passes the model's filter */
    boolean passesFilter(int index);

    T getItem(int index);

    /** Replaces the item at index with an edited value. */
    void setItem(T value, int index);
}
