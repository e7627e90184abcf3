/*
 * Matches items by their descriptive tags, either by whether they have any tag at all or by
 * whether a given tag is among them.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.MetadataType;
import de.lanteno.media.components.metadata.MediaItemId;

public class TagFilter extends AbstractFilter {

	private final TagMatchMode mode;
	private final MediaItemId tag;

	TagFilter(TagMatchMode mode, MediaItemId tag) {
		super(MetadataType.DESCRIPTIVE_METADATA);
		this.mode = mode;
		this.tag = tag;
	}

	@Override
	public boolean matches(ViewItem item) {
		if (this.mode == TagMatchMode.HAS_ANY_TAG) {
			return !item.getTags().isEmpty();
		} else if (this.mode == TagMatchMode.HAS_NO_TAG) {
			return item.getTags().isEmpty();
		} else {
			// Without a tag, the tag-specific modes accept every item.
			if (tag != null) {
				if (this.mode == TagMatchMode.IS_TAGGED_AS) {
					return item.getTags().contains(tag);
				} else {
					// Any mode other than IS_TAGGED_AS reaching here, such as IS_NOT_TAGGED_AS,
					// matches when the tag is absent.
					return !item.getTags().contains(tag);
				}
			} else {
				return true;
			}
		}
	}
}
