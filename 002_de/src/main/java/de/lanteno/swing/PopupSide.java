/*
 * Sides of an owner rectangle that WindowUtils.findPopupLocation tries, in the caller's order,
 * when placing a popup.
 */
package de.lanteno.swing;

public enum PopupSide {
  
  LEFT, RIGHT, ABOVE, UNDERNEATH, OVER;
  
}
