/*
 * Sort key that orders items by modified date, oldest first, through Date.compareTo.
 */
package de.lanteno.mediatool.browse;

final class DateModifiedComparator extends BaseSortOrder
{
	DateModifiedComparator( String name )
	{
		super( name );
	}

	public int compareItems( ViewItem i1, ViewItem i2 )
	{
		// A null item compares equal to any other item.
		if( i1 == null || i2 == null ) return 0;
		return i1.getModifiedDate().compareTo( i2.getModifiedDate() );
	}
}
