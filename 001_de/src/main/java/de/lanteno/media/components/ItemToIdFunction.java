/*
 * Turns a modified-item pair, as IndexItemsMatcher receives it for ITEMS_MODIFIED events, into the
 * path that is removed from the pending ids.
 */
package de.lanteno.media.components;

import com.google.common.base.Function;

import de.lanteno.base.Pair;
import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.MediaItem;

class ItemToIdFunction implements Function<Pair<MediaItem, MediaItem>, FsPath> {

	final IndexItemsMatcher parent;

	ItemToIdFunction(final IndexItemsMatcher parent) {
		this.parent = parent;
	}

	/**
	 * The id is the location of the pair's first item.
	 */
	public FsPath toItemId(final Pair<MediaItem, MediaItem> input) {
		return input.first.getLocation();
	}

	@Override
	public FsPath apply(final Pair<MediaItem, MediaItem> input) {
		return toItemId(input);
	}
}
