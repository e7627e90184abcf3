/*
 * Gathers dirty rectangles for a Timeline and paints them with paintImmediately on the event
 * dispatch thread. A request on that thread paints at once. A request from any other thread queues
 * this object with invokeLater, and rectangles arriving before that run are merged into one union.
 * markDirty and run share the pending rectangle under the object's lock.
 */
package de.lanteno.mediatool.actions2;

import java.awt.Rectangle;

import javax.swing.SwingUtilities;

/**
 * Centralized scheduling & collection of repaints.
 */
class RepaintScheduler implements Runnable {
    private Rectangle dirtyRect;
    final Timeline timeline;

    RepaintScheduler(Timeline timeline) {
        this.timeline = timeline;
    }

    /**
     * A null pending rectangle means nothing is queued, so this request starts a flush. Otherwise
     * it widens the pending area; for example, x 10..20 and x 50..60 become x 10..60.
     */
    final synchronized void markDirty(Rectangle rectangle) {
        if (dirtyRect == null) {
            dirtyRect = rectangle;
            flushRepaint();
        } else {
            dirtyRect = dirtyRect.union(rectangle);
        }
    }

    private void flushRepaint() {
        if (SwingUtilities.isEventDispatchThread()) {
            timeline.paintImmediately(dirtyRect);
            dirtyRect = null;
        } else {
            SwingUtilities.invokeLater(this);
        }
    }

    /**
     * Paints the merged area queued by flushRepaint, then clears it so the next markDirty starts a
     * new flush.
     */
    @Override
    public synchronized void run() {
        timeline.paintImmediately(dirtyRect);
        dirtyRect = null;
    }
}
