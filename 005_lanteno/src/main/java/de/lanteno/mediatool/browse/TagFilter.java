/*
 * Matches items by their tags: having any tag, having no tag, or carrying or lacking one given
 * tag.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.cache.ItemId;
import de.lanteno.media.components.mediamanager.DataCategory;

public class TagFilter extends Filter {
	private final TagMatchMode mode;
	private final ItemId tag;

	TagFilter(TagMatchMode mode, ItemId tag) {
		super(DataCategory.DESCRIPTIVE_METADATA);
		this.mode = mode;
		this.tag = tag;
	}

	public boolean matches(BrowseItem item) {
		if (this.mode == TagMatchMode.HAS_ANY_TAG) {
			return !item.getTags().isEmpty();
		} else if (this.mode == TagMatchMode.HAS_NO_TAG) {
			return item.getTags().isEmpty();
		} else if (this.tag != null) {
			if (this.mode == TagMatchMode.IS_TAGGED_AS) {
				return item.getTags().contains(this.tag);
			} else {
				// Reached by IS_NOT_TAGGED_AS or by a null mode; both negate the containment test.
				return !item.getTags().contains(this.tag);
			}
		}

		return true;

	}

	public boolean apply(Object object) {
		return matches((BrowseItem) object);
	}
}
