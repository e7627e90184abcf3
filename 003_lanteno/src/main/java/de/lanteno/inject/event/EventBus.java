/*
 * Routes each published event to the subscribers registered for its exact class, then walks up the
 * superclass chain so subscribers of parent classes also receive it. Subscriptions live in one
 * concurrent map from class to a copy-on-write list. publish starts the recursive dispatch,
 * subscribe creates a class's list on first use, and unsubscribe strips a subscriber from every
 * list. Interfaces implemented by an event are never consulted.
 */
package de.lanteno.inject.event;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple event bus that keeps all subscriptions in a single {@link java.util.Map} keyed by event class.
 * A published event is also delivered to subscribers of the superclasses of its class.
 */
public class EventBus implements EventBroker {

    private Map<Class<?>, List<EventSubscriber>> subscribers;

    private Logger logger = LoggerFactory.getLogger(EventBroker.class.getName());

    public EventBus() {
        this.subscribers = new ConcurrentHashMap<>();
    }

    @Override
    public void publish(Object event) {
        logger.debug("Publishing {}", event);
        dispatch(event, event.getClass());
    }

    /**
     * Recursion ends when getSuperclass returns null past Object; e.g. an ApplicationEvent reaches
     * its own subscribers first, then Object subscribers.
     */
    private void dispatch(Object event, Class<?> clazz) {
        if (clazz == null) {
            return;
        }
        List<EventSubscriber> list = this.subscribers.get(clazz);
        if ((list != null) && (!list.isEmpty())) {
            notifySubscribers(event, list);
            dispatch(event, clazz.getSuperclass());
        } else {
            dispatch(event, clazz.getSuperclass());
        }
    }

    protected void notifySubscribers(Object event, List<EventSubscriber> list) {
        for (EventSubscriber subscriber : list) {
            subscriber.handleEvent(event);
        }
    }

    @Override
    public <T> EventSubscriber<T> subscribe(EventSubscriber<T> subscriber,
                                            Class<? extends T> eventType) {
        List<EventSubscriber> list = this.subscribers.get(eventType);
        if (list == null) {
            // Copy-on-write lets a subscriber unsubscribe during delivery, as WeakSubscriber does,
            // without disturbing the loop in notifySubscribers.
            list = new CopyOnWriteArrayList<>();
            this.subscribers.put(eventType, list);
        }

        if (!list.contains(subscriber)) {
            list.add(subscriber);
        }
        return subscriber;
    }

    @Override
    public void unsubscribe(EventSubscriber<?> subscriber) {
        Collection<List<EventSubscriber>> values = this.subscribers.values();
        if (values == null) {
            return;
        }

        for (List<EventSubscriber> list : values) {
            list.remove(subscriber);
        }
    }

}
