package de.lanteno.inject.event;

/**
 * An EventBroker makes sure events that are published are handed over to instances of EventSubscriber
 * that have subscribed for that kind of event.
 */
public interface EventBroker {

    /**
     * Publishes the given event.
     *
     * @param event Event to publish.
     */
    void publish(Object event);

    /**
     * Subscribes the specified EventSubscriber for the given event type.
     *
     * @param subscriber Subscriber to send events to.
     * @param eventType  Class that specifies which kind of events to receive.
     * @return Subscriber that was just subscribed.
     */
    <T> EventSubscriber<T> subscribe(EventSubscriber<T> subscriber, Class<? extends T> eventType);

    /**
     * Unsubscribes the specified subscriber from any subscription. It will not be notified on any events anymore.
     *
     * @param subscriber Subscriber to unsubscribe.
     */
    void unsubscribe(EventSubscriber<?> subscriber);
}
