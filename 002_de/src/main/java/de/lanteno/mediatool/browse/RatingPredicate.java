/*
 * Filters view items by comparing the item's rating value with a chosen level, using the ordering
 * of compareTo.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.index.MetadataType;

public class RatingPredicate extends AbstractFilter {

    private final RatingMatchMode matchMode;
    private final RatingLevel rating;

    RatingPredicate(RatingMatchMode matchMode, RatingLevel rating) {
        super(MetadataType.DESCRIPTIVE_METADATA);
        this.matchMode = matchMode;
        this.rating = rating;
    }
    public boolean matches(ViewItem item) {
        // A negative result means the item's value orders before the level, and a positive result
        // means after.
        int compare = item.getCodecInfo().compareTo(rating.rating);
        switch(matchMode) {
        case EQUALS: return compare == 0;
        // MAXIMUM keeps items that order at or before the level; MINIMUM keeps those at or after
        // it.
        case MAXIMUM: return compare <= 0;
        case MINIMUM: return compare >= 0;
        }
        // Needed because the switch has no default branch.
        return false;
    }

    @Override
    public boolean apply(Object input) {
        return matches((ViewItem)input);
    }
}
