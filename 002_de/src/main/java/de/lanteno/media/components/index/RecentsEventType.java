/*
 * The three kinds of change a RecentsEvent can report.
 */
package de.lanteno.media.components.index;

public enum RecentsEventType {
    RECENTS_CLEARED, RECENT_ADDED, RECENT_REMOVED;
}
