/*
 * Callback that receives each event of type T delivered by the bus.
 */
package de.lanteno.support.events;

public interface EventHandler<T> {
    void handleEvent(T event);
}
