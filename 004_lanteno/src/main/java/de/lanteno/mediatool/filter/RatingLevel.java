/*
 * Rating levels a filter can choose from, each wrapping one Rating constant.
 */
package de.lanteno.mediatool.filter;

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

    final Rating rating;

    RatingLevel(Rating rating) {
        this.rating = rating;
    }

    @Override
    public String toString() {
        // UNRATED and REJECTED get localized labels from resources; the star levels use Rating's
        // own label.
        if (rating == Rating.UNRATED) {
            return Resources.f("Rating.UNRATED");
        } else if (rating == Rating.REJECTED) {
            return Resources.f("Rating.REJECTED");
        } else {
            return rating.getLabel();
        }
    }
}
