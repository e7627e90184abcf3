/*
 * Column ordering by each item's joined tags, ignoring case.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.base.Comparables;
import de.lanteno.media.components.index.MetadataType;

class TagsOrder extends ItemOrdering {

    TagsOrder(String columnName, MetadataType... types) {
        super(columnName, types);
    }

    @Override
    public int compareItems(ViewItem a, ViewItem b) {
        String s1 = a.joinTags();
        String s2 = b.joinTags();
        // Lowercasing makes "Beach" and "beach" tie. Both joinTags results must be non-null,
        // because toLowerCase runs before compareNullsFirst.
        return Comparables.compareNullsFirst(s1.toLowerCase(), s2.toLowerCase());
    }

    @Override
    public int compare(ViewItem o1, ViewItem o2) {
        return compareItems(o1, o2);
    }
}
