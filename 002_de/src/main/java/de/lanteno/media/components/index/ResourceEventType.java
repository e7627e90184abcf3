/*
 * Six change kinds, three each for folders and for items.
 */
package de.lanteno.media.components.index;

public enum ResourceEventType {

    FOLDERS_CHANGED,
    FOLDERS_REMOVED,
    FOLDERS_ADDED,
    ITEMS_ADDED,
    ITEMS_REMOVED,
    ITEMS_MODIFIED;
}
