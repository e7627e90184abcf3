/*
 * Pairs a non-null cache key with a long timestamp.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Preconditions;

public class KeyedTimestamp {
	
	private final CacheKey key;
	private final long timestamp;
	
	public KeyedTimestamp(final CacheKey key, final long timestamp) {
		// A null key throws NullPointerException, and the timestamp is not checked.
		Preconditions.checkNotNull(key);
		
		this.key = key;
		this.timestamp = timestamp;
	}

	public CacheKey getKey() {
		return key;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
}
