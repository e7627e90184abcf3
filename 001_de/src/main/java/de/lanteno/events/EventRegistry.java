/*
 * Records handlers as they are subscribed to an event bus, so an owner can later read or empty
 * that list.
 */
package de.lanteno.events;

import de.lanteno.support.events.EventBus;
import de.lanteno.support.events.EventHandler;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class EventRegistry {
	
	/**
	 * This is set to true here. When it is true the bus receives an EventHandlerWrapper around the
	 * handler, otherwise the handler itself.
	 */
	private static boolean enabled = true;
	
	public static void clearIfNotNull(EventRegistry eventRegistry) {
		if (eventRegistry != null) {
			eventRegistry.clear();
		}
	}
	
	private final List<Object> listeners = new ArrayList<>();
	
	public <T> EventRegistry register(@Nonnull EventBus eventBus, @Nonnull EventHandler<T> handler, @Nonnull Class<? extends T> eventType) {
		if (enabled) {
			eventBus.subscribe(new EventHandlerWrapper<>(eventBus, handler), eventType);
		} else {
			eventBus.subscribe(handler, eventType);
		}
		// In both branches the list holds the caller's handler, not the wrapper.
		this.add(handler);
		return this;
	}
	
	protected EventRegistry add(Object handler) {
		this.listeners.add(handler);
		return this;
	}
	
	public List<Object> getListeners() {
		return this.listeners;
	}
	
	public void clear() {
		this.listeners.clear();
	}

	
	
}
