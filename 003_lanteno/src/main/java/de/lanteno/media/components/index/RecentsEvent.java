/*
 * Event that only says what happened to the recents list: it was cleared, or an entry was added or
 * removed.
 */
package de.lanteno.media.components.index;

public class RecentsEvent {
    
    private final RecentsEventType type;

    public enum RecentsEventType {
        RECENTS_CLEARED,
        RECENT_ADDED,
        RECENT_REMOVED
    }

    RecentsEvent(RecentsEventType type) {
        this.type = type;
    }

    public RecentsEventType getType() {
        return type;
    }
}
