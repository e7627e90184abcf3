package de.lanteno.media.av.time;

/**
 * A playback clock that runs on the system's monotonic time: after update(time, rate) it
 * returns time plus the elapsed wall-clock time scaled by rate. Never stalled, never seeks.
 */
public class SystemClock implements PlaybackTracker {

	private volatile TimeValue origin = TimeValue.ZERO;
	private volatile float rate = 1f;
	private volatile long startNanos = System.nanoTime();

	@Override
	public TimeBase getTimeBase() {
		return TimeBase.MICROSECONDS;
	}

	@Override
	public TimeValue getSeekTarget() {
		return null;
	}

	@Override
	public TimeValue getTime() {
		long elapsedMicros = (System.nanoTime() - startNanos) / 1000;
		TimeValue elapsed = TimeValue.of(elapsedMicros, TimeBase.MICROSECONDS).scale(rate);
		return origin != null ? origin.plus(elapsed) : elapsed;
	}

	@Override
	public boolean isStalled() {
		return false;
	}

	/** Restarts the clock at the given time (null for zero), running at the given rate. */
	public void update(TimeValue time, float rate) {
		this.origin = time;
		this.rate = rate;
		this.startNanos = System.nanoTime();
	}
}
