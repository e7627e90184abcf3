/*
 * Accepts items whose rating compares with a chosen RatingLevel as the match mode requires. IS,
 * AT_BEST and AT_LEAST use the Rating ordering.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.MetadataType;
import de.lanteno.media.components.metadata.Rating;

public class RatingFilter extends AbstractFilter {

  private final RatingMatchMode matchMode;
  private final RatingLevel rating;

  RatingFilter(RatingMatchMode matchMode, RatingLevel rating) {
    super(MetadataType.DESCRIPTIVE_METADATA);
    this.matchMode = matchMode;
    this.rating = rating;
  }

  public boolean matches(ViewItem item) {

    final Rating itemRating = item.getRating();

    // The comparison runs before the switch, so an item with a null rating throws
    // NullPointerException in every mode. AT_BEST accepts ratings ordered at or below the level,
    // and AT_LEAST accepts ratings at or above it.
    final int comparison = itemRating.compareTo(rating.rating);

    switch (matchMode) {
    case IS_NOT:
      return itemRating != rating.rating;
    case IS:
      return comparison == 0;
    case AT_BEST:
      return comparison <= 0;
    case AT_LEAST:
      return comparison >= 0;
    default:
      return false;
    }
  }

  @Override
  public boolean apply(ViewItem input) {
    return matches(input);
  }
  
}
