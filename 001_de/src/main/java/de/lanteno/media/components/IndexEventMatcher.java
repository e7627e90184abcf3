/*
 * Guava predicate that accepts an index event only when its type is the constant given at
 * construction. The debug message is concatenated only when debug logging is on, so the matcher
 * does not build a string for every event.
 */
package de.lanteno.media.components;

import com.google.common.base.Predicate;

import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.IndexEventType;

class IndexEventMatcher implements Predicate<IndexEvent> {

	final IndexEventType type;

	IndexEventMatcher(final IndexEventType type) {
		this.type = type;
	}

	public boolean matches(final IndexEvent event) {
		final boolean matches = event.getType() == type;

		if (EventLatchFactory.log.isDebugEnabled()) {
			EventLatchFactory.log.debug("Checking index event " + event + " against type " + type + ", match = " + matches);
		}

		return matches;
	}

	@Override
	public boolean apply(final IndexEvent input) {
		return matches(input);
	}
}
