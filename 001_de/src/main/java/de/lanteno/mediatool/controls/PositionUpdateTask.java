/*
 * Event-thread task that re-arms the listener's pending flag and shows its last position,
 * converted from milliseconds into the position field's own time code base.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.av.time.TimeBase;

class PositionUpdateTask implements Runnable {

	final PositionChangeListener listener;


	PositionUpdateTask(PositionChangeListener listener) {
		this.listener = listener;
	}


	@Override
	public void run() {
		listener.pending.set(true);
		MediaPlayerControls.log.debug("setting position to {}", listener.position);
		listener.owner.positionField.setTime(listener.owner.positionField.getTimeCode().convert(listener.position, TimeBase.MILLISECONDS));
	}
}
