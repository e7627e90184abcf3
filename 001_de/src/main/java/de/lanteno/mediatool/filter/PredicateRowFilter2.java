package de.lanteno.mediatool.filter;

import com.google.common.base.Predicate;

import javax.swing.RowFilter;
import javax.swing.table.TableModel;

/**
 * A RowFilter that acts as an adapter for a predicate
 */
class PredicateRowFilter2 extends RowFilter<TableModel, Integer> {

    private final Predicate<ViewItem> predicate;
    
    public PredicateRowFilter2(Predicate<ViewItem> predicate) {
        this.predicate = predicate;
    }

    /**
     * Returns true if the item is accepted by the predicate
     */
    @Override
    public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
        // Model column 0 must hold the row's ViewItem; any other value there throws
        // ClassCastException.
        final ViewItem viewItem = (ViewItem)entry.getValue(0);
        return predicate.apply(viewItem);
    }

}
