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

/**
 * A CountDownLatch that subscribes to the bus when constructed and counts down once per accepted
 * event. Accepted events are kept in arrival order.
 */
public class EventLatch<T> extends CountDownLatch {

  private final EventBus eventBus;
  EventHandler<T> listener;

  /**
   * Filled by LatchListener. getReceived returns this same list rather than a copy.
   */
  List<T> received = Lists.newArrayList();

  final Logger log = LoggerFactory.getLogger(this.getClass());
 
  /**
   * Constructor for EventLatch<T>.
   * 
   * @param eventBus the event bus
   * @param type the event type to listen for
   * @param matcher event matcher
   * @param count the number of matching events to listen for
   */
  public EventLatch(EventBus eventBus, Class<T> type, Predicate<T> matcher, int count) {
    // count is the number of accepted events to wait for. 0 releases await immediately, and a
    // negative count throws IllegalArgumentException.
    super(count);
    this.eventBus = eventBus;
    listener = new LatchListener(this, matcher, eventBus);
    // Events published before this subscription are never counted.
    eventBus.subscribe(listener, type);
  }

  /**
   * Constructor for EventLatch<T>.
   * 
   * @param eventBus the event bus
   * @param type the event type to listen for
   * @param count the number of events to listen for
   */
  public EventLatch(EventBus eventBus, Class<T> type, int count) {
    this(eventBus, type, Predicates.alwaysTrue(), count);
  }

  public EventLatch(EventBus eventBus, Class<T> type) {
    this(eventBus, type, 1);
  }
  
  /**
   * Gets the events received by this latch.
   */
  public List<T> getReceived() {
    return this.received;
  }
  
  @Override
  protected void finalize() throws Throwable
  {
    // Also unsubscribes latches whose count never reached zero. LatchListener removes itself once
    // the count hits zero.
    eventBus.unsubscribe(listener);
    super.finalize();
  }

  

}
