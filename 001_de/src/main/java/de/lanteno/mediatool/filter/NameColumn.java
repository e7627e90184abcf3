package de.lanteno.mediatool.filter;

import de.lanteno.base.NaturalOrderComparator;

/**
 * Orders by file name using NaturalOrderComparator. compare casts both arguments to ViewItem, so
 * other objects throw ClassCastException.
 */
class NameColumn extends ItemOrdering {

    private final NaturalOrderComparator comparator = new NaturalOrderComparator();

    NameColumn(String columnName) {
        super(columnName);
    }

    @Override
    public int compareItems(ViewItem a, ViewItem b) {
        return comparator.compare(a.getFileName(), b.getFileName());
    }

    @Override
    public int compare(ViewItem o1, ViewItem o2) {
        return compareItems(o1, o2);
    }
}
