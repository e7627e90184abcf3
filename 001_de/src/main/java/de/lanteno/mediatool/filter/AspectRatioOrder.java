/*
 * Orders items ascending by the numeric value of the AspectRatio each returns from getCodec.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.components.index.MetadataType;

class AspectRatioOrder extends ItemOrdering {

    AspectRatioOrder(String name, MetadataType... types) {
        super(name, types);
    }

    @Override
    public int compareItems(ViewItem o1, ViewItem o2) {
        AspectRatio r1 = o1.getCodec();
        AspectRatio r2 = o2.getCodec();

        // A missing ratio counts as 0, so such items sort before any positive ratio and tie with
        // each other.
        double d1 = r1 == null ? 0 : r1.doubleValue();
        double d2 = r2 == null ? 0 : r2.doubleValue();

        return d1 < d2 ? -1 : (d1 == d2 ? 0 : 1);
    }
}
