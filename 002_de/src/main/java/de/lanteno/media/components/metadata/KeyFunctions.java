/*
 * Factory that returns a new KeyExtractor on every call.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Function;

public class KeyFunctions {

	public static Function<KeyedTimestamp, CacheKey> keyExtractor() {
		return new KeyExtractor();
	}
	
}
