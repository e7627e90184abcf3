/*
 * Receives tag changes from the tagging panel, replaces the field's selected tags with a copy of
 * the item's tags, then re-evaluates the field's edit mode.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.metadata.CacheKey;
import de.lanteno.media.components.metadata.MediaItem;

import java.util.LinkedHashSet;
import java.util.function.Consumer;

class TagListUpdater implements Consumer<MediaItem> {

	final TagListField owner;

	TagListUpdater(TagListField owner) {
		this.owner = owner;
	}

	public void onTagsChanged(MediaItem item) {
		owner.selectedTags = new LinkedHashSet<CacheKey>(item.getTags());
		owner.updateSelectionMode(owner.selectedTags);
	}

	@Override
	public void accept(MediaItem item) {
		onTagsChanged(item);
	}

}
