package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;

/**
 * Two strict size comparisons for FileSizeFilter. Each label is read from resources once, at enum
 * initialization, and toString returns it.
 */
public enum SizeMatchMode {
  
  LESS(Resources.getText("MatchMode.LESS")),
  GREATER(Resources.getText("MatchMode.GREATER"));

  private final String label;
  
  private SizeMatchMode(String label) {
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
