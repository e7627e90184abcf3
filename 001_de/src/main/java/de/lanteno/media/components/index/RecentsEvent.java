/*
 * Event that carries only which kind of recents change occurred.
 */
package de.lanteno.media.components.index;

public class RecentsEvent {

	private final RecentsEventType type;

	RecentsEvent(RecentsEventType type) {
		this.type = type;
	}

	public RecentsEventType getType() {
		return type;
	}
}
