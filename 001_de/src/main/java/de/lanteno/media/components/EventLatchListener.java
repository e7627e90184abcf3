/*
 * Bus handler that feeds an EventLatch: each event passing the predicate is stored in the latch's
 * results and counts the latch down, and once the count hits zero the handler unsubscribes the
 * latch's listener.
 */
package de.lanteno.media.components;

import com.google.common.base.Predicate;

import de.lanteno.support.events.EventBus;
import de.lanteno.support.events.EventHandler;

class EventLatchListener<T> implements EventHandler<T> {

	final Predicate<T> filter;
	final EventBus bus;
	final EventLatch<T> latch;

	EventLatchListener(final EventLatch<T> latch, final Predicate<T> filter, final EventBus bus) {
		this.latch = latch;
		this.filter = filter;
		this.bus = bus;
	}

	@Override
	public void handleEvent(final T event) {
		latch.log.debug("Handling {}", event);

		if (filter.apply(event)) {
			latch.log.debug("Predicate applies");
			// The event is stored before countDown, so a thread released from await already finds
			// it in the results.
			latch.results.add(event);
			latch.countDown();

			if (latch.getCount() == 0) {
				bus.unsubscribe(latch.listener);
			}
		}
	}
}
