/*
 * Declares publish, subscribe and unsubscribe for an event bus. post, register and unregister are
 * default aliases that forward to these three, so an implementation only has to provide them.
 */
package de.lanteno.support.events;

public interface EventBus {
    void publish(Object event);
    default void post(Object event) {
        publish(event);
    }
    <T> EventHandler<T> subscribe(EventHandler<T> eventHandler, Class<? extends T> eventType);
    void unsubscribe(EventHandler<?> eventHandler);
    default <T> EventHandler<T> register(EventHandler<T> eventHandler, Class<? extends T> eventType) {
        return subscribe(eventHandler, eventType);
    }
    default void unregister(EventHandler<?> eventHandler) {
        unsubscribe(eventHandler);
    }
}
