/*
 * Applies a ViewItem predicate to table rows; it reads column 0, which works because
 * MediaTableModel returns the whole item for every column.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Predicate;

import javax.swing.RowFilter;
import javax.swing.table.TableModel;

class TableRowFilter extends RowFilter<TableModel, Integer> {
    private final Predicate<ViewItem> predicate;

    public TableRowFilter(Predicate<ViewItem> predicate) {
        this.predicate = predicate;
    }

    @Override
    public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
        ViewItem value = (ViewItem) entry.getValue(0);
        return predicate.apply(value);
    }
}
