package de.lanteno.inject.event;

/**
 * Implementations of this class are notified about events they have subscribed to using an event bus.
 */
public interface EventSubscriber<T> {

    /**
     * With EventBus this is called synchronously on the publishing thread.
     */
    void handleEvent(T t);
}
