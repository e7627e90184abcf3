/*
 * Forwards events to a weakly held subscriber; once that subscriber has been garbage collected,
 * the next delivered event is dropped and the wrapper unsubscribes itself from the broker it was
 * built with.
 */
package de.lanteno.inject.event;

import java.lang.ref.WeakReference;

public final class WeakSubscriber<V> implements EventSubscriber<V> {

    private final WeakReference<EventSubscriber<V>> subscriberRef;
    private final EventBroker bus;

    public WeakSubscriber(EventBroker bus, EventSubscriber<V> subscr) {
        if (subscr == null) {
            throw new java.lang.NullPointerException("EventSubscriber must be specified.");
        }

        this.bus = bus;
        this.subscriberRef = new WeakReference<>(subscr);
    }

    @Override
    public void handleEvent(V event) {
        EventSubscriber<V> subscr = this.subscriberRef.get();
        // If subscriber wasn't garbage collected
        if (subscr != null) {
            subscr.handleEvent(event);
        } else {
            this.bus.unsubscribe(this);
        }
    }
}
