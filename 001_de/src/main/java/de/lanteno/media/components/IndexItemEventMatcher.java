package de.lanteno.media.components;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.IndexEntry;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.IndexEventType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Matches index events of one type that concern r. With matchAll the event must concern r alone,
 * otherwise r among others is enough.
 */
class IndexItemEventMatcher implements Predicate<IndexEvent> {
	final IndexEventType type;
	final FsNode r;
	final boolean matchAll;

	IndexItemEventMatcher(final IndexEventType type, final FsNode r, final boolean matchAll) {
		this.type = type;
		this.r = r;
		this.matchAll = matchAll;
	}

	public boolean matches(final IndexEvent event) {
		boolean matches = false;
		if (event.getType() == type) {
			final List<FsPath> paths = Lists.newArrayList(pathsOf(event));
			matches = matchAll ? paths.equals(Collections.singletonList(r.getPath())) : paths.contains(r.getPath());
		}
		if (EventLatchFactory.log.isDebugEnabled()) {
			EventLatchFactory.log.debug("Checking index event " + event + " against type " + type + " and item " + r + ", match = " + matches);
		}
		return matches;
	}

	private Collection<FsPath> pathsOf(final IndexEvent event) {
		switch (type) {
		case FOLDERS_ADDED:
			return Lists.newArrayList(Iterables.transform(event.getAddedFolders(), IndexEntry.locationFunction()));
		case FOLDERS_REMOVED:
			return event.getRemovedFolders();
		case ITEMS_ADDED:
			return Lists.newArrayList(Iterables.transform(event.getAddedItems(), IndexEntry.locationFunction()));
		case ITEMS_MODIFIED:
			return Lists.newArrayList(Iterables.transform(event.getModifiedItems(), pair -> pair.first.getLocation()));
		case ITEMS_REMOVED:
			return Lists.newArrayList(Iterables.transform(event.getRemovedItems(), IndexEntry.locationFunction()));
		default:
			throw new IllegalStateException("don't know how to handle event type " + type);
		}
	}

	@Override
	public boolean apply(final IndexEvent input) {
		return matches(input);
	}
}
