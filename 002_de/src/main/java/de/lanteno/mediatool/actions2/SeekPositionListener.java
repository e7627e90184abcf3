/*
 * Relays player position changes to the slider while coalescing bursts. Each change stores the
 * newest ticks, and only a change that finds the flag armed queues a PendingSeek on the Swing
 * event thread. That task re-arms the flag and shows whatever position is current when it runs.
 */
package de.lanteno.mediatool.actions2;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.player.ChangeListener2;

class SeekPositionListener implements ChangeListener2 {

    final PlayerToolbar host;

    Runnable seekTask;

    long position;

    // true while no UI update is queued, so bursts of changes are coalesced
    AtomicBoolean pending;

    SeekPositionListener(final PlayerToolbar host) {
        this.host = host;
        // Starts armed, so the first change queues an update.
        pending = new AtomicBoolean(true);
        seekTask = new PendingSeek(this);
    }

    public void positionChanged(final Timestamp2 oldPos, final Timestamp2 newPos) {
        PlayerToolbar.log.debug("positionChanged {}", newPos);
        position = newPos.getDefaultTicks();
        // Example: three changes that arrive before the event thread runs queue a single task,
        // which shows the third position.
        if (pending.compareAndSet(true, false)) {
            SwingUtilities.invokeLater(seekTask);
        }
    }

    @Override
    public void changed(final Object oldValue, final Object newValue) {
        // The casts require the notifier to pass Timestamp2 values.
        this.positionChanged((Timestamp2) oldValue, (Timestamp2) newValue);
    }

}
