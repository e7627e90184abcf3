/*
 * Recents changes: list cleared, one entry added, one entry removed.
 */
package de.lanteno.media.components.index;

public enum RecentsEventType {
	RECENTS_CLEARED, RECENT_ADDED, RECENT_REMOVED
}
