/*
 * Kinds of index entry. IndexEntry.create picks the subclass by this name.
 */
package de.lanteno.media.components.index;

public enum EntryType {
  ITEM, FOLDER
}
