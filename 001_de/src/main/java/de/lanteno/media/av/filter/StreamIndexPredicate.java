/*
 * Accepts streams whose track id is in the given set; AudioMapper.register builds it from every
 * track id a mapping references.
 */
package de.lanteno.media.av.filter;

import com.google.common.base.Predicate;

import de.lanteno.media.av.streams.Stream2;

import java.util.Set;

class StreamIndexPredicate implements Predicate<Stream2> {

	final Set<Integer> indices;

	StreamIndexPredicate(Set<Integer> indices) {
		this.indices = indices;
	}

	@Override
	public boolean apply(Stream2 input) {
		return matchesIndex(input);
	}

	public boolean matchesIndex(Stream2 input) {
		return indices.contains(input.getTrackId());
	}

}
