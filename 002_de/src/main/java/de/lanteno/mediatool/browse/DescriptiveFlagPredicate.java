/*
 * Filter on descriptive metadata that keeps the view items whose marked flag equals the expected
 * value.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.index.MetadataType;

public class DescriptiveFlagPredicate extends AbstractFilter {

    private final boolean expected;

    public DescriptiveFlagPredicate(boolean expected) {
        super(MetadataType.DESCRIPTIVE_METADATA);
        this.expected = expected;

    }

    public boolean matches(ViewItem item) {
        // With expected false, only unmarked items match.
        return expected == item.isMarked();
    }

    @Override
    public boolean apply(Object input) {
        return matches((ViewItem)input);
    }
}
