package de.lanteno.media.components.cache;

import com.google.common.base.Function;

public class ItemIdFunctions
{

	/**
	 * @return a function that {@link Function#apply(Object) applied} to an
	 *         {@link ItemTimestamp} returns the {@link ItemId} of that
	 *         timestamp.
	 */
	public static Function<ItemTimestamp, ItemId> itemIdFunction() {
		// Returns a new extractor on every call.
		return new ItemIdExtractor();
	}

}
