/*
 * Supplies the reel comparison that ViewItem wraps into reelOrder; compare delegates to
 * compareItems, so both give the same order.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.base.Comparables;
import de.lanteno.media.components.index.MetadataType;

/**
 * Orders by reel through Comparables.compareNullsFirst. compare casts both arguments to ViewItem.
 */
class ReelColumn extends ItemOrdering {

    ReelColumn(String columnName, MetadataType... types) {
        super(columnName, types);
    }

    @Override
    public int compareItems(ViewItem a, ViewItem b) {
        // Null reels go to compareNullsFirst and are not dereferenced here.
        return Comparables.compareNullsFirst(a.getReel(), b.getReel());
    }

    @Override
    public int compare(ViewItem o1, ViewItem o2) {
        return compareItems(o1, o2);
    }
}
