/*
 * Paint-typed active event used as a queue marker: when the event queue dispatches it, it records
 * whether another event is waiting behind it, sets dispatched and wakes all threads waiting on it.
 * SwingApplication.postPaintAndWait waits on it and repeats until isQueueEmpty is true.
 */
package de.lanteno.swing2;

import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.PaintEvent;

class EventQueueBarrier extends PaintEvent implements ActiveEvent
{
  private boolean dispatched = false;
  private boolean queueEmpty = false;

  EventQueueBarrier( Component target )
  {
    super( target, PaintEvent.UPDATE, null );
  }

  synchronized boolean isDispatched()
  {
    return dispatched;
  }

  synchronized boolean isQueueEmpty()
  {
    return queueEmpty;
  }

  @Override
  public void dispatch()
  {
    EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
    synchronized( this )
    {
      queueEmpty = queue.peekEvent() == null;
      dispatched = true;
      notifyAll();
    }
  }
}
