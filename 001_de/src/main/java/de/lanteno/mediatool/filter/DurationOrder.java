/*
 * Orders items by duration. Comparables.compareNullsFirst handles the null cases and compares the
 * two values.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.base.Comparables;
import de.lanteno.media.components.index.MetadataType;

class DurationOrder extends ItemOrdering {

    DurationOrder(String name, MetadataType... types) {
        super(name, types);
    }

    @Override
    public int compareItems(ViewItem o1, ViewItem o2) {
        return Comparables.compareNullsFirst(o1.getDuration(), o2.getDuration());
    }
}
