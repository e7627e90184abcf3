/*
 * Pairs an ItemId with a long timestamp. The id must not be null; the timestamp is not checked.
 */
package de.lanteno.media.components.cache;

import com.google.common.base.Preconditions;

/**
 * Bean that holds an file's id and a timestamp.
 *
 */
public class ItemTimestamp
{


	private final ItemId itemId;

	private final long timestamp;

	public ItemTimestamp(ItemId itemId, long timestamp) {
		// A null id fails here with a NullPointerException.
		Preconditions.checkNotNull(itemId);
		this.itemId = itemId;
		this.timestamp = timestamp;
	}
	
	public ItemId getItemId() {
		return itemId;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
}
