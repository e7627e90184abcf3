package de.lanteno.media.av.time;

/**
 * A media clock of a player: the current playback time in its time base, the pending seek
 * target, and whether the clock is stalled (then another clock leads).
 */
public interface PlaybackTracker {

	TimeBase getTimeBase();

	/** The time a pending seek goes to, or null when none is pending. */
	TimeValue getSeekTarget();

	TimeValue getTime();

	boolean isStalled();
}
