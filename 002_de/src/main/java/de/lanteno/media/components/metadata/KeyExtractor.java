/*
 * Guava function that maps a KeyedTimestamp to its CacheKey.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Function;

final class KeyExtractor implements Function<KeyedTimestamp, CacheKey> {

	@Override
	public CacheKey apply(KeyedTimestamp entry) {
		return entry.getKey();
	}
}
