/*
 * Countdown latch that subscribes a listener to the bus for the given event class as soon as it is
 * constructed. Each event passing the predicate is collected and counts the latch down once.
 * Because subscription happens in the constructor, the latch must be created before the events it
 * waits for are published.
 */
package de.lanteno.media.components;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;

import de.lanteno.support.events.EventBus;
import de.lanteno.support.events.EventHandler;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventLatch<T> extends CountDownLatch {

	private final EventBus bus;
	EventHandler<T> listener;
	List<T> results = Lists.newArrayList();

	final Logger log = LoggerFactory.getLogger(getClass());

	public EventLatch(final EventBus bus, final Class<T> clazz, final Predicate<T> matcher, final int count) {
		super(count);

		this.bus = bus;
		this.listener = new EventLatchListener<T>(this, matcher, bus);
		bus.subscribe(listener, clazz);
	}

	public EventLatch(final EventBus bus, final Class<T> clazz, final int count) {
		this(bus, clazz, Predicates.alwaysTrue(), count);
	}

	public EventLatch(final EventBus bus, final Class<T> clazz) {
		this(bus, clazz, 1);
	}

	public List<T> getResults() {
		return results;
	}

	@Override
	protected void finalize() throws Throwable {
		// Unsubscribes on garbage collection, which covers latches that never reached zero and so
		// were never unsubscribed by their listener.
		bus.unsubscribe(listener);
		super.finalize();
	}

}
