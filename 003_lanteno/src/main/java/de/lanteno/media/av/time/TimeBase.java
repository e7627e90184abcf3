package de.lanteno.media.av.time;

import com.google.common.math.DoubleMath;

import de.lanteno.math.IntRational;
import de.lanteno.math.LongRational;

import java.math.RoundingMode;

/**
* A timebase is, simply put, a fraction (rational number) 
* which defines the duration in seconds of a single tick.
*/
public class TimeBase extends LongRational {
	
	/** A timebase with 1 microsecond tick duration. */
	public static final TimeBase MICROSECONDS = new TimeBase(1,1000000);
	/** A timebase with 1 millisecond tick duration. */
	public static final TimeBase MILLISECONDS = new TimeBase(1,1000);
	/** A timebase with second ticks */
	public static final TimeBase SECONDS = new TimeBase(1,1);
	/** The default time base, 1/100 s ticks (as StartTimes.DEFAULT_TIME_BASE and RateUtil.DEFAULT_RATE). */
	public static final TimeBase DEFAULT = new TimeBase(1,100);
	
    public static TimeBase parse(String str) { return of(LongRational.parse(str)); }
    
    public static TimeBase of(LongRational num) { return of(num.getNumerator(), num.getDenominator()); }
    
    public static TimeBase of(IntRational num) { return of(num.getNumerator(), num.getDenominator()); }

	private TimeBase(long num, long denom) {
		super(num,denom);
	}
	
	protected TimeBase create(long num, long denom) {
		return new TimeBase(num, denom);
	}

	public long secondsToTicks(double t) {
		// Seconds divided by the tick duration, rounded to the nearest tick; for example, 1.5 s in
		// 1/1000 gives 1500.
		return Math.round(t * denominator / numerator);
	}
	
	public double ticksToSeconds(long ticks) {
		return scale(ticks);
	}

	/** Convert ticks from the {@code src} timebase to the target TimeBase */
	public long convert(long ticks, TimeBase src)
	{
		// Goes through seconds as a double and rounds half up; for example, 3 ticks at 1/25 are
		// 0.12 s, which is 120 ticks at 1/1000.
		final double resultSeconds = (double) ticks * src.numerator / src.denominator;
		double result = resultSeconds * denominator / numerator;
		return DoubleMath.roundToLong( result, RoundingMode.HALF_UP );
	}
	
	/** Convert to TimeBase from {@link RationalTime#timebase} */
	public long convert(RationalTime t)
	{
		return convert(t.ticks, t.timebase);
	}

	/**
	 * Converts the given ticks of the microseconds timebase to ticks of this timebase,
	 * rounding half up.
	 */
	public long toWholeSeconds(long t)
	{
		// Source ticks are microseconds; the result is in this timebase, not necessarily whole
		// seconds.
		return convert(t, MICROSECONDS);
	}

    public static TimeBase of(long numerator, long denominator) {
    	// of() casts the result of reduce() to TimeBase, which holds because withParts() below
    	// builds a TimeBase.
    	return (TimeBase) new TimeBase(numerator, denominator).reduce();
    }
    
    @Override
	protected LongRational withParts(long numerator, long denominator) {
    	return create(numerator, denominator);
	}
    
}
