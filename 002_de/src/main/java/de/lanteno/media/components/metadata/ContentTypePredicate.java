/*
 * Matches a resolver when the class given to the constructor appears in that resolver's listTypes
 * result, checked with contains.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Predicate;
import de.lanteno.watch.Resolver;

class ContentTypePredicate implements Predicate<Resolver> {

	final MediaCache cache;
	final Class type;
	
	ContentTypePredicate(final MediaCache cache, final Class type) {
		this.cache = cache;
		this.type = type;
	}

	@Override
	public boolean apply(final Resolver input) {
		return input.listTypes().contains(type);
	}

}
