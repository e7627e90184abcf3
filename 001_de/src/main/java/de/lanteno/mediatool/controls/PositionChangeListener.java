/*
 * Player position listener that keeps the owner's position field current without flooding the
 * event thread: the pending flag lets only one PositionUpdateTask be queued at a time, and changes
 * arriving meanwhile just replace position.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.player.ChangeListener2;
import de.lanteno.media.av.time.TimeValue;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

class PositionChangeListener implements ChangeListener2 {

	final MediaPlayerControls owner;
	AtomicBoolean pending;
	long position;
	Runnable task;


	PositionChangeListener(MediaPlayerControls owner) {
		this.owner = owner;
		// Starts true so the first change schedules a task.
		this.pending = new AtomicBoolean(true);
		this.task = new PositionUpdateTask(this);
	}


	public void onPositionChanged(TimeValue oldPts, TimeValue pts) {
		MediaPlayerControls.log.debug("positionChanged {}", pts);
		position = pts.toMillis();

		if (pending.compareAndSet(true, false)) {
			SwingUtilities.invokeLater(task);
		}
	}


	@Override
	public void changed(Object oldValue, Object newValue) {
		onPositionChanged((TimeValue) oldValue, (TimeValue) newValue);
	}
}
