/*
 * Ordering that sorts items by byte size, smallest first, using explicit less-than and equality
 * tests on the two long values.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.filter.ItemOrdering;
import de.lanteno.mediatool.filter.ViewItem;

public final class SizeComparator 
extends ItemOrdering
{
	public SizeComparator( String name )
	{
		super( name );
	}

	public int compareItems( ViewItem i0, ViewItem i1 )
	{
		long s0 = i0.getSize();
		long s1 = i1.getSize();
		return s0 < s1 ? -1 : (s0 == s1 ? 0 : 1);
	}
}
