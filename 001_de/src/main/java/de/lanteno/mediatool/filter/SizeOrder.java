package de.lanteno.mediatool.filter;

final class SizeOrder 
extends ItemOrdering
{
	SizeOrder( String name )
	{
		super( name );
	}

	public int compareItems( ViewItem i0, ViewItem i1 )
	{
		long s0 = i0.getSize();
		long s1 = i1.getSize();
		// An explicit comparison is used instead of subtracting the two longs, which could
		// overflow.
		return s0 < s1 ? -1 : (s0 == s1 ? 0 : 1);
	}
}
