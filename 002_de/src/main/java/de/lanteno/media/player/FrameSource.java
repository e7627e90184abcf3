/*
 * Sync source whose current time is the presentation timestamp last stored through setCurrent,
 * held in an atomic reference so other threads can read it, with the clock fixed at construction.
 */
package de.lanteno.media.player;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.SyncSource;
import de.lanteno.media.av.common.Timestamp2;

import java.util.concurrent.atomic.AtomicReference;

public class FrameSource implements SyncSource {
	private AtomicReference<Timestamp2> current = new AtomicReference<Timestamp2>();
	private TimeBase clock;
	
	protected FrameSource(TimeBase clock) {
		this.clock = clock;
	}

	@Override
	public TimeBase getClock() {
		return clock;
	}

	@Override
	public Timestamp2 getStartTime() {
		// No start time is reported, so callers always get null.
		return null;
	}

	@Override
	public Timestamp2 getCurrentTime() {
		return current.get();
	}
	
	void setCurrent(Timestamp2 pts) {
		current.set(pts);
	}
}
