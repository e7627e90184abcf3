package de.lanteno.mediatool.filter;

import de.lanteno.base.NaturalStringComparator;
import de.lanteno.media.components.index.MetadataType;

/**
 * Orders by take with NaturalStringComparator, one instance per column. compare casts both
 * arguments to ViewItem.
 */
class TakeColumn extends SortColumn {

    private final NaturalStringComparator comparator = new NaturalStringComparator();

    TakeColumn(String columnName, MetadataType... types) {
        super(columnName, types);
    }

    @Override
    public int compareItems(ViewItem a, ViewItem b) {
        return comparator.compare(a.getTake(), b.getTake());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareItems((ViewItem)o1, (ViewItem)o2);
    }
}
