/*
 * Guava predicate that accepts an activity event only when its type is the constant given at
 * construction; each check is logged at debug level through the factory's shared logger.
 */
package de.lanteno.media.components;

import com.google.common.base.Predicate;

import de.lanteno.media.components.activity.ActivityEvent;
import de.lanteno.media.components.activity.ActivityEventType;

class ActivityEventMatcher implements Predicate<ActivityEvent> {
	final ActivityEventType type;

	ActivityEventMatcher(final ActivityEventType type) {
		this.type = type;
	}

	public boolean matches(final ActivityEvent event) {
		final boolean matches = event.getType() == type;
		EventLatchFactory.log.debug("Checking activity event {}, match = {}", event, matches);
		return matches;
	}

	@Override
	public boolean apply(final ActivityEvent event) {
		return matches(event);
	}
}
