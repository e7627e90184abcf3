/*
 * Immutable event carrying nothing but the RecentsEventType it was constructed with.
 */
package de.lanteno.media.components.index;

public class RecentsEvent {
    private final RecentsEventType type;

    RecentsEvent(RecentsEventType type) {
        this.type = type;
    }

    public RecentsEventType getType() {
        return this.type;
    }
}
