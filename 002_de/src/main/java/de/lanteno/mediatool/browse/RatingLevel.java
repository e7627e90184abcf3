/*
 * Rating choices for filters, each wrapping a Rating. The unrated and rejected levels show a
 * localized label, and all the others show the rating's symbol.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.metadata.Rating;
import de.lanteno.mediatool.Resources;

public enum RatingLevel {
    REJECTED(Rating.REJECTED),
    UNRATED(Rating.UNRATED),
    ONE_STAR(Rating.ONE_STAR),
    TWO_STAR(Rating.TWO_STARS),
    THREE_STARS(Rating.THREE_STARS),
    FOUR_STARS(Rating.FOUR_STARS),
    FIVE_STARS(Rating.FIVE_STARS);

    /**
     * Read directly by RatingPredicate for its comparison.
     */
    final Rating rating;

    RatingLevel(Rating rating) {
        this.rating = rating;
    }

    @Override public String toString() {
        if (rating == Rating.UNRATED) {
            return Resources.getString("Rating.UNRATED");
        }
        else if (rating == Rating.REJECTED) {
            return Resources.getString("Rating.REJECTED");
        }
        // Star levels display their symbol rather than a resource string.
        return rating.getSymbol();
    }
}
