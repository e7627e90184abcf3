/*
 * Predicate that accepts a resource event of the given type naming the given node's path, either
 * as its only path or among others.
 */
package de.lanteno.media.components;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.ResourceEvent;
import de.lanteno.media.components.index.ResourceEventType;

import java.util.Collections;
import java.util.List;

class ResourceEventMatcher implements Predicate<ResourceEvent> {

	final ResourceEventType type;
	final boolean matchAll;
	final FsNode r;

	ResourceEventMatcher(final ResourceEventType type, final boolean matchAll, final FsNode r) {
		this.type = type;
		this.matchAll = matchAll;
		this.r = r;
	}

	public boolean matches(final ResourceEvent event) {
		final List<FsPath> paths = Lists.newArrayList(event.getPaths());
		// With matchAll, the path list must equal a one-element list of r's path. For paths [a, b]
		// and r at a, matchAll yields false, while the contains branch yields true.
		final boolean matches = event.getType() == type
				&& (matchAll ? (paths.equals(Collections.singletonList(r.getPath()))) : paths
						.contains(r.getPath()));

		if (EventLatchFactory.log.isDebugEnabled()) {
			EventLatchFactory.log.debug("Checking resource event " + event + " against type " + type + " and resource " + r + ", match = " + matches);
		}

		return matches;
	}

	@Override
	public boolean apply(final ResourceEvent input) {
		return matches(input);
	}
}
