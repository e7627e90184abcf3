/*
 * Immutable event carrying only the kind of change to the recents list.
 */
package de.lanteno.media.components.mediamanager;

public class RecentEvent {

    private final RecentEventType type;

    RecentEvent(RecentEventType type) {
        this.type = type;
    }

    public RecentEventType getType() {
        return type;
    }
}
