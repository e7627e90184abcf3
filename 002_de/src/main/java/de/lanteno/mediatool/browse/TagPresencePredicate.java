/*
 * Filters view items by whether their marker types are empty, keeping either the items with
 * markers or the items without.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.index.MetadataType;

public class TagPresencePredicate extends AbstractFilter {

    final boolean nonEmpty;

    TagPresencePredicate(boolean nonEmpty) {
        super(MetadataType.DESCRIPTIVE_METADATA);
        this.nonEmpty = nonEmpty;
    }
    public boolean matches(ViewItem item) {
        // nonEmpty true keeps items that have at least one marker type.
        return nonEmpty ? !item.getMarkerTypes().isEmpty() : item.getMarkerTypes().isEmpty();
    }

    @Override
    public boolean apply(Object input) {
        return matches((ViewItem)input);
    }
}
