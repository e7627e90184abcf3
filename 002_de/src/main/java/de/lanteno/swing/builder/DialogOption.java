/*
 * Flags that BaseDialog reads to choose its standard buttons, message area and resizability.
 */
package de.lanteno.swing.builder;

public enum DialogOption {
  OK_BUTTON,
  APPLY_BUTTON,
  CANCEL_BUTTON,
  HELP_BUTTON,
  RESIZABLE,
  SHORT_MESSAGE,
  MESSAGE_AREA
}
