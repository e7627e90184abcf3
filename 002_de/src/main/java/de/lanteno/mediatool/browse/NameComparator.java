/*
 * Sort key that orders items by name with the default locale's Collator, not by raw UTF-16 code
 * order.
 */
package de.lanteno.mediatool.browse;

import java.text.Collator;

final class NameComparator 
extends BaseSortOrder 
{
	private Collator collator = Collator.getInstance();

	NameComparator( String name )
	{
		super( name );
	}

	public int compareItems( ViewItem i1, ViewItem i2 )
	{
		return collator.compare( i1.getName(), i2.getName() );
	}
}
