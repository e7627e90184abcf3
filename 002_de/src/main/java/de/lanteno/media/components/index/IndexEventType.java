/*
 * Kinds of IndexEvent. Each value matches one IndexEvent factory method.
 */
package de.lanteno.media.components.index;

public enum IndexEventType {
  FOLDERS_REMOVED,
  FOLDERS_ADDED,
  FOLDERS_MODIFIED,
  ITEMS_ADDED,
  ITEMS_REMOVED,
  ITEMS_MODIFIED,
  FOLDER_UPDATE_REQUEST_PROCESSED,
  ITEM_UPDATE_REQUEST_PROCESSED
}
