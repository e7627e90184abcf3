/*
 * Lets a Guava predicate over BrowseItem decide which TableModel rows a sorter keeps, reading each
 * row's item from column 0.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Predicate;

import javax.swing.RowFilter;
import javax.swing.table.TableModel;

class TablePredicateRowFilter extends RowFilter<TableModel, Integer> {

  private final Predicate<BrowseItem> predicate;

  public TablePredicateRowFilter(Predicate<BrowseItem> predicate) {
    this.predicate = predicate;
  }

  @Override public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
    // A non-BrowseItem in column 0 throws ClassCastException.
    BrowseItem item = (BrowseItem)entry.getValue(0);
    return predicate.apply(item);
  }
}
