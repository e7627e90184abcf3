/*
 * Rating choices for the rating filter, each wrapping a Rating. UNRATED and REJECTED display
 * localized text, and the star values display the Rating's own symbol.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.metadata.Rating;
import de.lanteno.mediatool.Resources;

public enum RatingValue {
	REJECTED(Rating.REJECTED),
	UNRATED(Rating.UNRATED),
	ONE_STAR(Rating.ONE_STAR),
	TWO_STAR(Rating.TWO_STARS),
	THREE_STARS(Rating.THREE_STARS),
	FOUR_STARS(Rating.FOUR_STARS),
	FIVE_STARS(Rating.FIVE_STARS);

	final Rating rating;

	RatingValue(Rating rating) {
		this.rating = rating;
	}

	@Override public String toString() {
		if (this.rating == Rating.UNRATED) {
			return Resources.getText("Rating.UNRATED");
		} else if (this.rating == Rating.REJECTED) {
			return Resources.getText("Rating.REJECTED");
		} else {
			return this.rating.getSymbol();
		}
	}
}
