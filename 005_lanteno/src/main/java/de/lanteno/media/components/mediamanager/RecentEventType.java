/*
 * Kinds of change to the recents list: cleared, added and removed.
 */
package de.lanteno.media.components.mediamanager;

public enum RecentEventType {

    RECENTS_CLEARED, RECENT_ADDED, RECENT_REMOVED;
}
