/*
 * Sort key that orders items by pixel area (width times height), smallest first. ViewItem reports
 * a missing dimension as 0, so items without dimensions come first.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.index.MetadataType;

final class DisplaySizeComparator extends BaseSortOrder
{
    DisplaySizeComparator( String name, MetadataType... attributes )
    {
        super( name, attributes );
    }

    public int compareItems( ViewItem entry0, ViewItem entry1 )
    {
        long v0 = entry0.getWidth() * entry0.getHeight();
        long v1 = entry1.getWidth() * entry1.getHeight();
        return v0 < v1 ? -1 : (v0 == v1 ? 0 : 1);
    }
}
