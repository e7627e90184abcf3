package de.lanteno.media.av.time;

import com.google.common.base.Preconditions;

/** A time range given by a start time and a non-negative duration.
 */
public class TimeRange
{

    /** Empty TimeRange starting at zero */
	public static final TimeRange EMPTY = of(RationalTime.ZERO, RationalTime.ZERO);

    public final RationalTime start;
	public final RationalTime duration;
	
	/**
	 * Start and duration are final, so the cached end never goes stale.
	 */
	private RationalTime cachedEnd;

    private TimeRange(RationalTime start, RationalTime duration)
    {
        Preconditions.checkNotNull(start);
        Preconditions.checkNotNull(duration);
        // Zero duration is allowed, as EMPTY uses it.
        Preconditions.checkArgument(duration.ticks >= 0, "Negative duration not allowed");
        this.start = start;
        this.duration = duration;
    }

    /** Start plus duration, computed once on first use */
    public RationalTime getEnd() {
    	if (cachedEnd==null) {
    		cachedEnd = start.plus(duration);
    	}
    	return cachedEnd;
    }

    /**
     * Returns a new TimeRange with the given start and duration.
     */
    public static TimeRange of(RationalTime start, RationalTime duration) {
    	return new TimeRange(start, duration);
    }



    @Override
    public String toString()
    {
        return "[start: " + start + ", duration: " + duration + "]";
    }
}
