/*
 * Delivers each published event synchronously to the handlers registered for its exact class, then
 * to those of each superclass in turn up to Object. Interfaces the event implements are not
 * walked. Handlers are kept in a concurrent map of copy-on-write lists, so subscribe and
 * unsubscribe may run while a publish is iterating a list.
 */
package de.lanteno.support.events;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultEventBus implements EventBus {
    private Map<Class<?>, List<EventHandler>> handlersByType = new ConcurrentHashMap<Class<?>, List<EventHandler>>();
    private Logger logger = LoggerFactory.getLogger(EventBus.class
            .getName());


    @Override
    public void publish(Object event) {
        logger.debug("Publishing {}", event);
        dispatch(event, event.getClass());
    }

    // Notifies the handlers of the given type, then walks up the superclass chain.
    private void dispatch(Object event, Class<?> eventType) {
        if (eventType == null) {
            return;
        }
        List<EventHandler> hs = handlersByType.get(eventType);
        // A type with no handlers still passes the event up the chain, so an event of a subclass
        // reaches handlers of its parent. The recursion ends when getSuperclass returns null after
        // Object.
        if (hs == null || hs.isEmpty()) {
            dispatch(event, eventType.getSuperclass());
        }
        else {
            notifyHandlers(event, hs);
            dispatch(event, eventType.getSuperclass());
        }
    }

    protected void notifyHandlers(Object event, List<EventHandler> hs) {
        for (EventHandler h : hs) {
            h.handleEvent(event);
        }
    }

    @Override
    public <T> EventHandler<T> subscribe(EventHandler<T> eventHandler, Class<? extends T> eventType) {
        List<EventHandler> hs = handlersByType.get(eventType);
        if (hs == null) {
            hs = new CopyOnWriteArrayList<>();
            handlersByType.put(eventType, hs);
        }
        // A handler already in the list is not added again, so it is called once per publish for
        // that type even if subscribed repeatedly.
        if (!hs.contains(eventHandler)) {
            hs.add(eventHandler);
        }
        return eventHandler;
    }


    @Override
    public void unsubscribe(EventHandler<?> eventHandler) {
        Collection<List<EventHandler>> hs = handlersByType.values();
        if (hs == null) {
            return;
        }
        for (List<EventHandler> e : hs) {
            // unsubscribe takes no type, so the handler is removed from the list of every type it
            // was subscribed to.
            e.remove(eventHandler);
        }
    }
}
