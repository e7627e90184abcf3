package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.MetadataType;

/**
 * Checks if a metadata flag is present at all (not which one)
 */
public class MetadataPresenceFilter extends AbstractFilter {

    final boolean expected;
    
    MetadataPresenceFilter(boolean expected) {
        super(MetadataType.DESCRIPTIVE_METADATA);
        this.expected = expected;
    }

    public boolean matches(ViewItem input) {
        // true keeps items with at least one marker type; false keeps items with none. Which
        // marker types are present does not matter.
        return expected ? !input.getMarkerTypes().isEmpty() : input.getMarkerTypes().isEmpty();
    }

    @Override
    public boolean apply(ViewItem input) {
        return matches(input);
    }

}
