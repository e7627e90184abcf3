/*
 * Player position listener that shows the position in the owner's position field, converted from
 * milliseconds to the given time base and shifted by a fixed offset. The pending flag coalesces
 * updates: only the first change after a completed update schedules the task on the event thread,
 * and later changes just overwrite position, so the task shows the newest value.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.player.ChangeListener2;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

class OffsetPositionChangeListener implements ChangeListener2 {

	final MediaPlayerControls owner;
	final TimeBase timeCode;
	final long offset;

	AtomicBoolean pending;
	/**
	 * Latest position in milliseconds; overwritten by every change and read by the task.
	 */
	long position;
	Runnable task;


	OffsetPositionChangeListener(MediaPlayerControls owner, TimeBase timeCode, long offset) {
		this.owner = owner;
		this.timeCode = timeCode;
		this.offset = offset;
		// Starts true so the very first change schedules a task.
		this.pending = new AtomicBoolean(true);
		this.task = new OffsetPositionUpdateTask(this);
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
