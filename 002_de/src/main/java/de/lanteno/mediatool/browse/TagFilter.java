/*
 * Filters view items by their tags, for descriptive metadata. ANY accepts items with at least one
 * tag, NONE accepts untagged items, and any other mode accepts items whose tags contain the stored
 * key.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.metadata.CacheKey;
import de.lanteno.media.components.index.MetadataType;

public class TagFilter extends AbstractFilter {
	private final TagMatchMode mode;
	private final CacheKey tag;

	TagFilter(TagMatchMode matchModes, CacheKey tag) {
		super(MetadataType.DESCRIPTIVE_METADATA);
		this.mode = matchModes;
		this.tag = tag;
	}

	public boolean matches(ViewItem data) {
		if (mode == TagMatchMode.ANY) {
			return !data.getTags().isEmpty();
		}
		if (mode == TagMatchMode.NONE) {
			return data.getTags().isEmpty();
		}
		// The stored tag is consulted only here, so ANY and NONE ignore it.
		return data.getTags().contains(tag);
	}

	@Override
	public boolean apply(Object input) {
		return matches((ViewItem) input);
	}

}
