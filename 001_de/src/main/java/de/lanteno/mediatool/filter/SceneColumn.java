package de.lanteno.mediatool.filter;

import de.lanteno.base.NaturalOrderComparator;
import de.lanteno.media.components.index.MetadataType;

/**
 * Orders by scene with NaturalOrderComparator, one instance per column. compare casts both
 * arguments to ViewItem.
 */
class SceneColumn extends ItemOrdering {

    private final NaturalOrderComparator comparator = new NaturalOrderComparator();

    SceneColumn(String columnName, MetadataType... types) {
        super(columnName, types);
    }

    @Override
    public int compareItems(ViewItem a, ViewItem b) {
        return comparator.compare(a.getScene(), b.getScene());
    }

    @Override
    public int compare(ViewItem o1, ViewItem o2) {
        return compareItems(o1, o2);
    }
}
