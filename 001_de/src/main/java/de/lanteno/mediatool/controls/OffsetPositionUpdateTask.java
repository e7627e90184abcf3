/*
 * Event-thread task that shows the offset listener's latest position in the owner's position
 * field.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.av.time.TimeBase;

class OffsetPositionUpdateTask implements Runnable {

	final OffsetPositionChangeListener listener;

	OffsetPositionUpdateTask(OffsetPositionChangeListener listener) {
		this.listener = listener;
	}


	@Override
	public void run() {
		// Re-armed before reading position, so a change arriving meanwhile schedules another run
		// instead of being dropped.
		listener.pending.set(true);
		MediaPlayerControls.log.debug("setting position to {}", listener.position);
		listener.owner.positionField.setTime(listener.timeCode.convert(listener.position, TimeBase.MILLISECONDS) + listener.offset);
	}
}
