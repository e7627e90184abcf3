/*
 * Guava predicate that matches a tag assignment whose key equals the given tag;
 * AbstractDescriptiveMetaData uses it to find assignments to replace or remove.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Predicate;

class TagAssignmentMatcher implements Predicate<KeyedTimestamp> {
	final CacheKey tag;
	final AbstractDescriptiveMetaData owner;

	TagAssignmentMatcher(final AbstractDescriptiveMetaData owner, final CacheKey tag) {
		this.owner = owner;
		this.tag = tag;
	}

	public boolean matchesTag(final KeyedTimestamp keyedTimestamp) {
		return keyedTimestamp.getKey().equals(tag);
	}

	@Override
	public boolean apply(final KeyedTimestamp keyedTimestamp) {
		return matchesTag(keyedTimestamp);
	}
}
