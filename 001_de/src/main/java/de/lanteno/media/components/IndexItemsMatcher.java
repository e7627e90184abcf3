/*
 * Stateful predicate that starts with the given nodes' paths as pending ids. For each event of the
 * chosen type, it removes the ids the event reports and returns true once none remain. Because the
 * set only shrinks, the items may arrive across several events.
 */
package de.lanteno.media.components;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.IndexEntry;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.IndexEventType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

class IndexItemsMatcher implements Predicate<IndexEvent> {
	final FsNode[] resources;
	final IndexEventType type;
	Set<FsPath> pendingIds;

	IndexItemsMatcher(final FsNode[] resources, final IndexEventType type) {
		this.resources = resources;
		this.type = type;
		// Duplicate nodes collapse into one pending id. With no nodes the set starts empty, so the
		// first event of any type already satisfies the matcher.
		this.pendingIds = Sets.newHashSet(Iterables.transform(Arrays.asList(resources), new ResourceToIdFunction(this)));
	}

	public boolean isSatisfied(final IndexEvent event) {
		final boolean relevant = event.getType() == type;

		// Example: with pending {a, b}, an ITEMS_ADDED event carrying a leaves {b} and returns
		// false; a later one carrying b returns true. Once the set is empty, events of other types
		// also return true.
		if (relevant) {
			switch (type) {
			case FOLDERS_ADDED:
				removeIds(Lists.newArrayList(Iterables.transform(event.getAddedFolders(), IndexEntry.locationFunction())));
				break;
			case FOLDERS_REMOVED:
				removeIds(event.getRemovedFolders());
				break;
			case ITEMS_ADDED:
				removeIds(Lists.newArrayList(Iterables.transform(event.getAddedItems(), IndexEntry.locationFunction())));
				break;
			case ITEMS_MODIFIED:
				removeIds(Lists.newArrayList(Iterables.transform(event.getModifiedItems(), new ItemToIdFunction(this))));
				break;
			case ITEMS_REMOVED:
				removeIds(Lists.newArrayList(Iterables.transform(event.getRemovedItems(), IndexEntry.locationFunction())));
				break;
			// Reached only when an event of the chosen type arrives and that type is none of the
			// five handled above.
			default:
				throw new IllegalStateException("don't know how to handle event type " + type);
			}
		}

		return pendingIds.isEmpty();
	}

	private void removeIds(final Collection<FsPath> receivedIds) {
		pendingIds.removeAll(receivedIds);
	}

	@Override
	public boolean apply(final IndexEvent input) {
		return isSatisfied(input);
	}
}
