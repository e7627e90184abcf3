/*
 * Sort key that orders items by the Rating returned from getCodecInfo, using Rating's natural
 * ordering.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.metadata.Rating;

final class RatingComparator extends BaseSortOrder
{
    RatingComparator( String name )
    {
        super( name );
    }

    public int compareItems( ViewItem entry0, ViewItem entry1 )
    {
        Rating ci0 = entry0.getCodecInfo();
        Rating ci1 = entry1.getCodecInfo();
        // If the first item's rating is null, this throws NullPointerException.
        return ci0.compareTo( ci1 );
    }
}
