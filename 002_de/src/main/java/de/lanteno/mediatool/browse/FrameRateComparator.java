/*
 * Sort key that orders items by frame rate and uses the scan type to break ties between equal
 * rates.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.base.Comparisons;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.components.index.MetadataType;

final class FrameRateComparator extends BaseSortOrder
{
	FrameRateComparator( String name, MetadataType... attributes )
	{
		super( name, attributes );
	}

	public int compareItems( ViewItem i1, ViewItem i2 )
	{
		int c;

		FrameRate frameRate1 = i1.getFrameRate();
		FrameRate frameRate2 = i2.getFrameRate();

		// Each rate is boxed as a Double, so a missing rate reaches compareNullable as null
		// instead of failing on doubleValue.
		c = Comparisons.compareNullable( ( frameRate1 != null ? frameRate1.doubleValue() : null ), 
		             ( frameRate2 != null ? frameRate2.doubleValue() : null ) );
		if( c != 0 )
		{
			return c;
		}

		c = Comparisons.compareNullable( i1.getScanType(), i2.getScanType() );
		if( c != 0 )
		{
			return c;
		}

		return 0;
	}
}
