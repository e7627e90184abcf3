/*
 * Orders items by pixel count, width times height, ascending; for example, 1920x1080 gives 2073600
 * and sorts after 1280x720 at 921600.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.MetadataType;

class ResolutionOrder extends ItemOrdering {

    ResolutionOrder(String name, MetadataType... types) {
        super(name, types);
    }

    @Override
    public int compareItems(ViewItem o1, ViewItem o2) {
        long r1 = o1.getWidth() * o1.getHeight();
        long r2 = o2.getWidth() * o2.getHeight();

        return r1 < r2 ? -1 : (r1 == r2 ? 0 : 1);
    }
}
