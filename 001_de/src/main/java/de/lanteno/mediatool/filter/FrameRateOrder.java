/*
 * Orders items first by the double value of getInputInfo. On a tie it compares getStreamInfo, and
 * both steps go through Comparables.compareNullsFirst.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.base.Comparables;
import de.lanteno.media.components.index.MetadataType;

class FrameRateOrder extends ItemOrdering {

    FrameRateOrder(String name, MetadataType... types) {
        super(name, types);
    }

    @Override
    public int compareItems(ViewItem o1, ViewItem o2) {
        // Boxing to Double lets a missing input info be passed as null instead of as a number.
        int c = Comparables.compareNullsFirst(
                o1.getInputInfo() != null ? Double.valueOf(o1.getInputInfo().doubleValue()) : null,
                o2.getInputInfo() != null ? Double.valueOf(o2.getInputInfo().doubleValue()) : null);

        if (c != 0) {
            return c;
        }

        return Comparables.compareNullsFirst(o1.getStreamInfo(), o2.getStreamInfo());
    }
}
