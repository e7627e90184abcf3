/*
 * A CountDownLatch that subscribes to one event type on the EventBroker as soon as it is
 * constructed. Each event passing the predicate is stored and counts the latch down; at zero the
 * listener unsubscribes itself. Callers therefore create the waiter before triggering the action,
 * then await it.
 */
package de.lanteno.media.components;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;

import de.lanteno.inject.event.EventBroker;
import de.lanteno.inject.event.EventSubscriber;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventWaiter<T> extends CountDownLatch {
	
	private final EventBroker eventBus;
	private EventSubscriber<T> listener;
	private List<T> events = Lists.newArrayList();
	private final Logger log = LoggerFactory.getLogger(getClass());
	
	public EventWaiter(final EventBroker eventBus, Class<T> type,
			final Predicate<T> predicate, int count) {
		super(count);
		this.eventBus = eventBus;
		this.listener = new EventSubscriber<T>() {
			@Override
			public void handleEvent(T event) {
				log.debug("Handling {}", event);
				if(predicate.apply(event)){
					log.debug("Predicate applies");
					events.add(event);
					countDown();
					// Stops delivery after the last expected event, so later events are neither
					// tested nor stored.
					if(getCount() == 0){
						eventBus.unsubscribe(listener);
					}
				}
			}
		};
		eventBus.subscribe(listener, type);
	}
	
	public EventWaiter(final EventBroker eventBus, Class<T> type,
			int count) {
		this(eventBus, type, Predicates.<T>alwaysTrue(), count);
	}
	
	public EventWaiter(final EventBroker eventBus, Class<T> type) {
		this(eventBus, type, 1);
	}
	
	/**
	 * Returns the internal list itself, filled in arrival order by the listener.
	 */
	public List<T> getEvents(){
		return events;
	}
	
	@Override
	protected void finalize() throws Throwable {
		eventBus.unsubscribe(listener);
		super.finalize();
	}

}
