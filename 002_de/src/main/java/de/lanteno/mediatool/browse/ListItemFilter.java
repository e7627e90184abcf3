/*
 * Adapts a ViewItem predicate to a list row filter; it expects the entry's value at index 0 to be
 * a ViewItem, otherwise the cast fails.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Predicate;

import javax.swing.ListModel;
import javax.swing.RowFilter;

class ListItemFilter extends RowFilter<ListModel, Integer> {
    private final Predicate<ViewItem> predicate;

    public ListItemFilter(Predicate<ViewItem> predicate) {
        this.predicate = predicate;
    }

    @Override
    public boolean include(Entry<? extends ListModel, ? extends Integer> entry) {
        ViewItem value = (ViewItem) entry.getValue(0);
        return predicate.apply(value);
    }
}
