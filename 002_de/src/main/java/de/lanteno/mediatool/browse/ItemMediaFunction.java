package de.lanteno.mediatool.browse;

import com.google.common.base.Function;

import de.lanteno.content.RegularFile;
import de.lanteno.mediatool.filter.ViewItem;

/**
 * Guava function mapping a ViewItem to its RegularFile; the input must not be null.
 */
class ItemMediaFunction implements Function<ViewItem, RegularFile>
{
	final ItemListWrapper items;

	ItemMediaFunction(ItemListWrapper itemListWrapper)
	{
		this.items = itemListWrapper;
	}

	public RegularFile toMedia(ViewItem input)
	{
		return input.getDetails();
	}
	
	@Override
	public RegularFile apply( ViewItem input )
	{
		return toMedia( input );
	}
}
