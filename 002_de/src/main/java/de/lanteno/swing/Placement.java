package de.lanteno.swing;

/**
 * Describes component placement relative to other.
 */
public enum Placement {

  /**
   * SeparatedPanel puts the separator above the content.
   */
  BEFORE,

  /**
   * SeparatedPanel puts the separator below the content.
   */
  AFTER,;

}
