/*
 * Predicate that accepts a resource event of the given type whose paths, taken as a set, equal the
 * ids of the given nodes.
 */
package de.lanteno.media.components;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import de.lanteno.content.EntryUtils;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.ResourceEvent;
import de.lanteno.media.components.index.ResourceEventType;

import java.util.Arrays;
import java.util.Set;

class ResourcesEventMatcher implements Predicate<ResourceEvent> {
	final FsNode[] resources;
	final ResourceEventType type;

	ResourcesEventMatcher(final FsNode[] resources, final ResourceEventType type) {
		this.resources = resources;
		this.type = type;
	}

	public boolean matches(final ResourceEvent event) {
		// Comparing sets ignores order and repeats: with required {a, b}, the paths [b, a, a]
		// match, while [a] or [a, b, c] do not.
		final Set<FsPath> receivedIds = Sets.newHashSet(event.getPaths());
		// Required ids are rebuilt on every call, so unlike IndexItemsMatcher nothing is carried
		// over between events.
		final Set<FsPath> requiredIds = Sets.newHashSet(Iterables.transform(Arrays.asList(resources), EntryUtils.idFunction()));
		final boolean matches = event.getType() == type && receivedIds.equals(requiredIds);

		if (EventLatchFactory.log.isDebugEnabled()) {
			EventLatchFactory.log.debug("Checking resource event " + event + " against type " + type + " and resources " + requiredIds + ", match = " + matches);
		}

		return matches;
	}

	@Override
	public boolean apply(final ResourceEvent input) {
		return matches(input);
	}
}
