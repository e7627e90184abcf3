package de.lanteno.mediatool.browse;

import com.google.common.base.Function;

import de.lanteno.core.MediaFile;

/**
 * Guava function mapping a ViewItem to its MediaFile; the input must not be null.
 */
class ItemMediaFunction implements Function<ViewItem, MediaFile>
{
	final ItemListWrapper items;

	ItemMediaFunction(ItemListWrapper itemListWrapper)
	{
		this.items = itemListWrapper;
	}

	public MediaFile toMedia(ViewItem input)
	{
		return input.getMediaSource();
	}
	
	@Override
	public MediaFile apply( ViewItem input )
	{
		return toMedia( input );
	}
}
