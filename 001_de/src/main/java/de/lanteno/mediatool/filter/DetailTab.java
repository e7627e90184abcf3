/*
 * Names the detail tabs that DetailPanel.showTab can focus.
 */
package de.lanteno.mediatool.filter;

public enum DetailTab {
  PLAYER, DESCRIPTIVE_METADATA, SUBCLIPS
}
