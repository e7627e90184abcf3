/*
 * Captures a buffer's counter, data flag, type, pts and history, and runs as the buffer's cleaner
 * action once the buffer is unreachable. Without a listener, it logs a warning if the count is not
 * zero.
 */
package de.lanteno.media.codec;

import de.lanteno.media.av.common.Timestamp2;

public class LeakChecker implements Runnable {

    public final boolean checkEnabled;
    public final MediaType mediaType;
    public final Timestamp2 pts;
    public final BufferHistory history;
    public final RefCounter counter;

    /**
     * Copies fields out instead of keeping the buffer, since a cleaner action that references its
     * object keeps it reachable and never runs.
     */
    public LeakChecker(MediaBuffer buffer) {
        this.counter = buffer.refCounter;
        this.checkEnabled = buffer.hasData;
        this.mediaType = buffer.getMediaType();
        this.pts = buffer.getPts();
        this.history = buffer.history;
    }

    @Override
    public void run() {

        if (!checkEnabled) {
            return;
        }

        // When a listener is set, no warning is logged and the listener decides instead.
        if(MediaBuffer.listener == null && !isUnreferenced()) {
            StringBuilder buffer = new StringBuilder("!!!! Leaking buffer");

            if (history != null) {
                buffer.append(" !!!!:")
                        .append(history.toString());
            } else {
                // Without a history only type and pts ticks are shown, with 0 for a null pts.
                buffer.append(" [")
                        .append("type: ").append(mediaType)
                        .append(", pts: ").append(pts != null ? pts.ticks : 0)
                        .append("] !!!!");
            }

            MediaBuffer.LOG.warn(buffer.toString());
        }

        if (MediaBuffer.listener != null) {
            MediaBuffer.listener.onLeakCheck(this);
        }
    }

    public boolean isUnreferenced() {
        return counter.get() == 0;
    }
}
