/*
 * Match modes for the rating filter. Each label is read from resources once, at enum
 * initialization, and toString returns it. The declaration order fixes ordinals and the order of
 * values().
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;

public enum RatingMatchMode {
  
  IS_NOT(Resources.getText("MatchMode.IS_NOT")),
  IS(Resources.getText("MatchMode.IS")),
  AT_LEAST(Resources.getText("MatchMode.AT_LEAST")),
  AT_BEST(Resources.getText("MatchMode.AT_BEST"));

  private final String label;
  
  private RatingMatchMode(String label) {
    this.label = label;
  }
  
  public String getLabel() {
    return label;
  }
  
  @Override
  public String toString() {
    return getLabel();
  }
  
}
