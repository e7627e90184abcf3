/*
 * Keeps items whose rating is, is not, is at least or is at most a chosen rating, ordering ratings
 * by Rating's compareTo.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.metadata.Rating;
import de.lanteno.media.components.mediamanager.DataCategory;

public class RatingFilter extends Filter {
	private final RatingMatchMode mode;
	private final RatingValue rating;

	RatingFilter(RatingMatchMode mode, RatingValue rating) {
		super(DataCategory.DESCRIPTIVE_METADATA);
		this.mode = mode;
		this.rating = rating;
	}

	public boolean matches(BrowseItem browseItem) {
		Rating actualRating = browseItem.getRating();
		// Computed before the mode is checked, so a null rating from the item throws here in every
		// mode.
		int compared = actualRating.compareTo(this.rating.rating);
		switch (this.mode) {
			case IS_NOT:
				// IS_NOT compares the two Rating values by identity, while the other modes use the
				// compareTo result.
				return actualRating != this.rating.rating;
			case IS:
				return compared == 0;
			case AT_LEAST:
				return compared >= 0;
			case AT_BEST:
				return compared <= 0;
			default:
				return false;
		}
	}

	public boolean apply(Object object) {
		return matches((BrowseItem) object);
	}
}
