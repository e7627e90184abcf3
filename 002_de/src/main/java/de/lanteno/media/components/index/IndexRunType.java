/*
 * Stages reported by IndexRunEvent, including exceeded limits on folders and items.
 */
package de.lanteno.media.components.index;

public enum IndexRunType {
  STARTED,
  FINISHED,
  MAX_FOLDERS_EXCEEDED,
  MAX_ITEMS_EXCEEDED
}
