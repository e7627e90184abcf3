package de.lanteno.mediatool.filter;

import de.lanteno.base.NaturalOrderComparator;
import de.lanteno.media.components.index.MetadataType;

/**
 * Orders by take with NaturalOrderComparator, one instance per column. compare casts both
 * arguments to ViewItem.
 */
class TakeOrder extends ItemOrdering {

    private final NaturalOrderComparator comparator = new NaturalOrderComparator();

    TakeOrder(String columnName, MetadataType... types) {
        super(columnName, types);
    }

    @Override
    public int compareItems(ViewItem a, ViewItem b) {
        return comparator.compare(a.getTake(), b.getTake());
    }

    @Override
    public int compare(ViewItem o1, ViewItem o2) {
        return compareItems(o1, o2);
    }
}
