/*
 * Bus handler that feeds each delivered event to a latch's predicate; matching events are recorded
 * on the latch and count it down, and at zero the latch's listener is unsubscribed from the bus.
 */
package de.lanteno.media.components;

import com.google.common.base.Predicate;

import de.lanteno.support.events.EventBus;
import de.lanteno.support.events.EventHandler;

class LatchListener implements EventHandler
{

  final Predicate predicate;
  final EventBus bus;
  final EventLatch latch;

  LatchListener(EventLatch latch, Predicate predicate, EventBus bus)
  {
    this.latch = latch;
    this.predicate = predicate;
    this.bus = bus;
  }
  
  public void handleEvent(Object event)
  {
    latch.log.debug("Handling {}", event);
    if (predicate.apply(event)) {
      latch.log.debug("Predicate applies");
      latch.results.add(event);
      latch.countDown();
      if (latch.getCount() == 0) bus.unsubscribe(latch.listener);
    }
  }
}
