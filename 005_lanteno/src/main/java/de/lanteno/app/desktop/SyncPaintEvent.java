/*
 * Paint event that, once the AWT event queue dispatches it, records whether the queue held no
 * further events and wakes threads waiting on this object. Both flags are read and written under
 * this object's monitor.
 */
package de.lanteno.app.desktop;

import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.PaintEvent;

class SyncPaintEvent extends PaintEvent implements ActiveEvent {

    private boolean dispatched = false;
    private boolean queueEmpty = false;

    SyncPaintEvent(Component target) {
        // PAINT_LAST with a null update rectangle.
        super(target, PaintEvent.PAINT_LAST, null);
    }

    synchronized boolean isDispatched() {
        return dispatched;
    }

    synchronized boolean isQueueEmpty() {
        return queueEmpty;
    }

    @Override
    public void dispatch() {
        EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
        synchronized (this) {
            // The queue is peeked at dispatch time, so queueEmpty describes the queue right after
            // this event was taken from it.
            queueEmpty = (q.peekEvent() == null);
            dispatched = true;
            notifyAll();
        }
    }

}
