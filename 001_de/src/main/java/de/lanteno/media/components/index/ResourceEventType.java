/*
 * Kinds of ResourceEvent, covering folder, item and descriptive metadata changes.
 */
package de.lanteno.media.components.index;

public enum ResourceEventType {
	FOLDERS_CHANGED, FOLDERS_REMOVED, FOLDERS_ADDED, ITEMS_ADDED, ITEMS_REMOVED, ITEMS_MODIFIED, DESCRIPTIVE_METADATA_CHANGED
}
