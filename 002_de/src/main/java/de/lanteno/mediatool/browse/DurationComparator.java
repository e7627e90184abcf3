/*
 * Sort key that orders items by duration in seconds, shortest first. ViewItem reports an unknown
 * duration as -1, so such items come even before zero-length ones.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.index.MetadataType;

final class DurationComparator extends BaseSortOrder
{
    DurationComparator( String name, MetadataType... attributes )
    {
        super( name, attributes );
    }

    public int compareItems( ViewItem entry0, ViewItem entry1 )
    {
        double d0 = entry0.getDurationSeconds();
        double d1 = entry1.getDurationSeconds();
        return d0 < d1 ? -1 : (d0 == d1 ? 0 : 1);
    }
}
