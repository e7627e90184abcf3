package de.lanteno.mediatool.browse;

import com.google.common.collect.Iterators;

import de.lanteno.swing2.ListSelection;
import de.lanteno.swing2.Selection;
import de.lanteno.content.RegularFile;

import java.util.Iterator;
import de.lanteno.mediatool.filter.ViewItem;

class ItemListWrapper 
implements Selection
{
	private final Selection<ViewItem> source;

	ItemListWrapper(Selection<ViewItem> dataModelItems)
	{
		// A null source becomes a new ListSelection, so no method here needs its own null check.
		this.source = dataModelItems != null ? dataModelItems : new ListSelection<ViewItem>();
	}
	
	@Override
	public Iterator<RegularFile> iterator()
	{
		// Guava's transform is lazy, so each RegularFile is looked up only as the iterator advances.
		return Iterators.transform( source.iterator(), new ItemMediaFunction( this ) );
	}


	@Override
	public RegularFile first()
	{
		// A null item gives a null RegularFile rather than an exception.
		ViewItem item = source.first();
		if( item != null )
		{
			return item.getDetails();
		}
		else
		{
			return null;
		}
	}

	@Override
	public RegularFile last()
	{
		ViewItem item = source.last();
		if( item != null )
		{
			return item.getDetails();
		}
		else
		{
			return null;
		}
	}

	@Override
	public int size()
	{
		return source.size();
	}

	@Override
	public boolean isEmpty()
	{
		return source.isEmpty();
	}
}
