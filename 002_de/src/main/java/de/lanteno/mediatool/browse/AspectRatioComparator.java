/*
 * Sort key that orders items by aspect ratio as a double, smallest first. An item with no aspect
 * ratio counts as 0, so it sorts before any item with a positive ratio.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.components.index.MetadataType;

final class AspectRatioComparator extends BaseSortOrder
{
	AspectRatioComparator( String name, MetadataType... attributes )
	{
		super( name, attributes );
	}

	public int compareItems( ViewItem i1, ViewItem i2 )
	{
		AspectRatio a1 = i1.getAspectRatio();
		AspectRatio a2 = i2.getAspectRatio();

		double d1 = a1 == null ? 0 : a1.doubleValue();
		double d2 = a2 == null ? 0 : a2.doubleValue();
		return d1 < d2 ? -1 : (d1 == d2 ? 0 : 1);
	}
}
