/*
 * Maps each selectable rating level to a Rating and supplies its display text. Unrated and
 * rejected get localized words, and the star levels show the rating's own symbol.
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

  private RatingLevel(Rating rating) {
    this.rating = rating;
  }
  
  @Override
  public String toString() {
    if (rating == Rating.UNRATED) {
      return Resources.getText("Rating.UNRATED");
    } else if (rating == Rating.REJECTED) {
      return Resources.getText("Rating.REJECTED");
    } else {
      return rating.getSymbol();
    }
  }
}
