package de.lanteno.media.player;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.time.PlaybackTracker;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Simple implementation of a media clock. Does not start or stop -
 * instead, setTime immediately updates the time returned by the clock.
 * 
 */
public class BasicClock implements PlaybackTracker {
	
	/**
	 * Atomic, so a value set by setTime on one thread is seen by getTime on others without
	 * locking.
	 */
	private AtomicReference<TimeValue> time;
	private TimeBase clock;
	
	protected BasicClock(TimeBase clock) {
		this.clock = clock;
		this.time = new AtomicReference<TimeValue>();
		this.time.set(TimeValue.ZERO);
	}
	
	@Override
	public TimeBase getTimeBase() {
		return clock;
	}
	
	@Override
	public TimeValue getSeekTarget() {
		// This clock never seeks, so there is never a seek target and callers get null.
		return null;
	}

	@Override
	public TimeValue getTime() {
		return time.get();
	}

	@Override
	public boolean isStalled() {
		// Never stalled, since the time only changes through setTime.
		return false;
	}

	void setTime(TimeValue value) {
		Preconditions.checkNotNull(value);
		time.set(value);
	}
}
