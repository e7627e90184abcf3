/*
 * Accepts items by their tags: any tag, no tag, or the presence or absence of one chosen tag;
 * apply casts to MediaItem.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.cache.Tag;
import de.lanteno.media.components.index.MetadataType;

public class TagFilter extends AbstractMediaFilter {

    private final FieldKind mode;
    private final Tag tag;

    TagFilter(FieldKind mode, Tag tag) {
        super(MetadataType.DESCRIPTIVE_METADATA);
        this.mode = mode;
        this.tag = tag;
    }

    public boolean accepts(MediaItem item) {
        if (mode == FieldKind.HAS_ANY_TAG) {
            return !item.getTags().isEmpty();
        } else if (mode == FieldKind.HAS_NO_TAG) {
            return item.getTags().isEmpty();
        } else if (tag != null) {
            if (mode == FieldKind.IS_TAGGED_AS) {
                return item.getTags().contains(tag);
            } else {
                return !item.getTags().contains(tag);
            }
        }
        // accept if no tag was selected
        return true;
    }

    @Override
    public boolean apply(Object t) {
        return accepts((MediaItem) t);
    }
}
