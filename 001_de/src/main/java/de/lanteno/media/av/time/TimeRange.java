/*
 * Holds an immutable start time and a non-negative duration, with the end computed on first
 * request as start plus duration and kept for later calls.
 */
package de.lanteno.media.av.time;

import com.google.common.base.Preconditions;

public class TimeRange {

	public static final TimeRange ZERO = of(TimeValue.ZERO, TimeValue.ZERO);

	public final TimeValue start;
	public final TimeValue duration;
	/**
	 * Filled on the first getEnd call and reused afterwards.
	 */
	private TimeValue end;

	private TimeRange(TimeValue start, TimeValue duration) {
		super();
		Preconditions.checkNotNull(start);
		Preconditions.checkNotNull(duration);
		// A zero duration is allowed, as ZERO shows.
		Preconditions.checkArgument(duration.ticks >= 0, "Negative duration not allowed");
		this.start = start;
		this.duration = duration;
	}

	public TimeValue getEnd() {
		if (end == null) {
			// TimeValue.plus puts the end in a common 1/lcm base when the timebases differ; a
			// start of 2 s with a duration of 3 s ends at 5 s.
			end = start.plus(duration);
		}
		return end;
	}

	public static TimeRange of(final TimeValue start, final TimeValue duration) {
		return new TimeRange(start, duration);
	}

	public String toString() {
		return "[start: " + start + ", duration: " + duration + "]";
	}
};
