/*
 * A paint event that, when the AWT event queue dispatches it, records whether the queue held no
 * further events and then wakes threads waiting on it. isDispatched and isQueueEmpty use the same
 * monitor as dispatch, so a waiter reading both flags sees them set together.
 */
package de.lanteno.swing2;

import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.PaintEvent;

class EdtFlushEvent
      extends PaintEvent
      implements ActiveEvent {

  private boolean dispatched = false;
  private boolean queueEmpty = false;

  EdtFlushEvent(Component p) {
    super(p, PaintEvent.UPDATE, null);
  }

  synchronized boolean isDispatched() {
    return dispatched;
  }

  synchronized boolean isQueueEmpty() {
    return queueEmpty;
  }

  @Override
  public void dispatch() {
    EventQueue eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
    // notify the waiting thread that dispatch has completed
    synchronized (this) {
      queueEmpty = (eventQueue.peekEvent() == null);
      dispatched = true;
      notifyAll();
    }
  }

}
