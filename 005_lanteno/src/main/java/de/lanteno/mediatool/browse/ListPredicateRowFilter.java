/*
 * Lets a Guava predicate over BrowseItem decide which rows of a ListModel-backed sorter stay
 * visible.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Predicate;

import javax.swing.ListModel;
import javax.swing.RowFilter;

class ListPredicateRowFilter extends RowFilter<ListModel<?>, Integer> {

    private final Predicate<BrowseItem> predicate;

    public ListPredicateRowFilter(Predicate<BrowseItem> predicate) {
        this.predicate = predicate;
    }

    @Override public boolean include(Entry<? extends ListModel<?>, ? extends Integer> entry) {
        // Column 0 must hold the BrowseItem; any other value type throws ClassCastException, and
        // null is handed to the predicate.
        BrowseItem item = (BrowseItem) entry.getValue(0);
        return predicate.apply(item);
    }
}
