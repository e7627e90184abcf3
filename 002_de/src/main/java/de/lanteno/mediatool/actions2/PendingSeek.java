/*
 * Event-thread task that re-arms its SeekPositionListener and then shows the listener's latest
 * position in the slider, converted through the slider's TimeBase.ticksAt.
 */
package de.lanteno.mediatool.actions2;

class PendingSeek implements Runnable {

	final SeekPositionListener owner;
	
	PendingSeek(final SeekPositionListener owner) {
		this.owner = owner;
	}

    @Override
    public void run() {
	    // Re-arming before reading the position means that a change arriving during this run
	    // queues another update.
	    owner.pending.set(true);
	    PlayerToolbar.log.debug("setting position to {}", owner.position);
	    owner.host.position.setPosition(owner.host.position.getPosition().ticksAt(owner.position));
    }
}
