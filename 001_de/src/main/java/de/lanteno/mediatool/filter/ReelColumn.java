package de.lanteno.mediatool.filter;

import de.lanteno.base.Comparables;
import de.lanteno.media.components.index.MetadataType;

/**
 * Orders by reel through Comparables.compareNullsFirst. compare casts both arguments to ViewItem.
 */
class ReelColumn extends SortColumn {

    ReelColumn(String columnName, MetadataType... types) {
        super(columnName, types);
    }

    @Override
    public int compareItems(ViewItem a, ViewItem b) {
        return Comparables.compareNullsFirst(a.getReel(), b.getReel());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareItems((ViewItem)o1, (ViewItem)o2);
    }
}
