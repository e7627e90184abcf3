/*
 * Holds strong references to subscribers while the broker, when the static enabled flag is set,
 * only sees WeakSubscriber wrappers. Clearing this holder lets those subscribers be garbage
 * collected, and their wrappers then drop out on the next event they receive.
 */
package de.lanteno.inject.event;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to keep {@link de.lanteno.inject.event.EventSubscriber} alive.
 */
public class Subscriptions {

    private static boolean enabled = true;

    private final List<Object> objects = new ArrayList<>();

    public static void clearSubscriptions(Subscriptions subscriptions) {
        if (subscriptions != null) {
            subscriptions.clear();
        }
    }

    public <T> Subscriptions subscribe(@Nonnull EventBroker broker,
                                       @Nonnull EventSubscriber<T> subscriber,
                                       @Nonnull Class<? extends T> eventType) {
        if (enabled) {
            broker.subscribe(new WeakSubscriber(broker, subscriber), eventType);
        } else {
            broker.subscribe(subscriber, eventType);
        }
        // Registered whether wrapped or not; this list is the only strong reference this class
        // keeps.
        this.register(subscriber);
        return this;
    }

    protected Subscriptions register(Object subscriber) {
        this.objects.add(subscriber);
        return this;
    }

    public List<Object> getRegistered() {
        return this.objects;
    }

    public void clear() {
        this.objects.clear();
    }
}
