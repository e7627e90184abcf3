/*
 * Guava function that reduces a tag assignment to its tag key; getTags uses it to list tags in
 * assignment order.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Function;

class TagAssignmentToTag implements Function<KeyedTimestamp, CacheKey> {

	final AbstractDescriptiveMetaData owner;

	TagAssignmentToTag(final AbstractDescriptiveMetaData owner) {
		this.owner = owner;
	}

	public CacheKey getTag(final KeyedTimestamp keyedTimestamp) {
		return keyedTimestamp.getKey();
	}

	@Override
	public CacheKey apply(final KeyedTimestamp keyedTimestamp) {
		return getTag(keyedTimestamp);
	}
}
