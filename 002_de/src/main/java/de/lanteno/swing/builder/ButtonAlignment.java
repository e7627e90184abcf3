/*
 * Tells BaseDialog.addButton whether an extra component goes before the stretching glue (LEFT) or
 * after it (RIGHT).
 */
package de.lanteno.swing.builder;

public enum ButtonAlignment {
  LEFT, RIGHT
}
