package de.lanteno.media.components.cache;

import com.google.common.base.Function;

/**
 * Function to extract the item id from an item timestamp.
 *
 */
class ItemIdExtractor implements Function<ItemTimestamp, ItemId>
{

	/**
	 * A null timestamp throws NullPointerException.
	 */
	public ItemId extractItemId(ItemTimestamp timestamp) {
		return timestamp.getItemId();
	}

	@Override
	public ItemId apply(ItemTimestamp input) {
		return extractItemId(input);
	}

}
