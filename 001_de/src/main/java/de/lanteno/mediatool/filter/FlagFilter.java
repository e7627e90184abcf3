package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.MetadataType;

/**
 * A filter that filters based on a single boolean flag value.
 *
 */
public class FlagFilter extends AbstractFilter {

    private final boolean expected;

    public FlagFilter(boolean expected) {
        super(MetadataType.DESCRIPTIVE_METADATA);
        this.expected = expected;
    }
    
    public boolean matches(ViewItem item) {
        // With expected false, only items that are not yet indexed match.
        return expected == item.isIndexed();
    }
    
    @Override
    public boolean apply(ViewItem input) {
        return matches(input);
    }
}
