package de.lanteno.events;

import de.lanteno.support.events.EventBus;
import de.lanteno.support.events.EventHandler;

import java.lang.ref.WeakReference;

/**
 * Hands events on to a handler that it holds weakly, so that the {@link EventRegistry} that
 * registered the handler keeps it alive; once the handler is gone, the wrapper unsubscribes itself
 * from the bus at the next event.
 */
class EventHandlerWrapper<T> implements EventHandler<T> {

	private final EventBus eventBus;
	private final WeakReference<EventHandler<T>> handler;

	EventHandlerWrapper(EventBus eventBus, EventHandler<T> handler) {
		this.eventBus = eventBus;
		this.handler = new WeakReference<>(handler);
	}

	@Override
	public void handleEvent(T event) {
		EventHandler<T> h = handler.get();
		if (h == null) {
			eventBus.unsubscribe(this);
		} else {
			h.handleEvent(event);
		}
	}
}
