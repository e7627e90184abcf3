/*
 * Accepts items by comparing their rating with a chosen level under a compare operator, using
 * Rating's natural order.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.metadata.Rating;
import de.lanteno.media.components.index.MetadataType;

public class RatingFilter extends AbstractMediaFilter {

    private final CompareOperator matchMode;
    private final RatingLevel rating;

    RatingFilter(CompareOperator matchMode, RatingLevel rating) {
        super(MetadataType.DESCRIPTIVE_METADATA);
        this.matchMode = matchMode;
        this.rating = rating;
    }

    public boolean accepts(MediaItem item) {
        Rating rating = item.getRating();
        // The comparison runs before the switch, so an item with a null rating throws here.
        int dir = rating.compareTo(this.rating.rating);
        switch (matchMode) {
            case IS_NOT:
                return rating != this.rating.rating;
            case IS:
                return dir == 0;
            // AT_BEST and AT_LEAST are inclusive: a rating equal to the level passes both.
            case AT_BEST:
                return dir <= 0;
            case AT_LEAST:
                return dir >= 0;
            default:
                return false;
        }
    }

    @Override
    public boolean apply(Object t) {
        return accepts((MediaItem) t);
    }
}
