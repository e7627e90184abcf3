package de.lanteno.media.av.time;

import com.google.common.math.DoubleMath;

import de.lanteno.math.IntRational;
import de.lanteno.math.LongRational;

import java.math.RoundingMode;

/**
* A timebase is, simply put, a fraction (rational number) 
* which defines the duration in seconds of a single tick.
*/
public class Timebase extends LongRational {
	
	/** A timebase with 1 microsecond tick duration. */
	public static final Timebase MICROSECONDS = new Timebase(1,1000000);
	/** A timebase with 1 millisecond tick duration. */
	public static final Timebase MILLISECONDS = new Timebase(1,1000);
	/** A timebase with second ticks */
	public static final Timebase SECONDS = new Timebase(1,1);
	
    public static Timebase parse(String str) { return of(LongRational.parse(str)); }
    
    public static Timebase of(LongRational num) { return of(num.getNumerator(), num.getDenominator()); }
    
    public static Timebase of(IntRational num) { return of(num.getNumerator(), num.getDenominator()); }

	private Timebase(long num, long denom) {
		super(num,denom);
	}
	
	protected Timebase create(long num, long denom) {
		return new Timebase(num, denom);
	}

	public long secondsToTicks(double t) {
		// Seconds divided by the tick duration, rounded to the nearest tick; for example, 1.5 s in
		// 1/1000 gives 1500.
		return Math.round(t * denominator / numerator);
	}
	
	public double ticksToSeconds(long ticks) {
		return scale(ticks);
	}

	/** Convert ticks from the {@code src} timebase to the target Timebase */
	public long convert(long ticks, Timebase src)
	{
		// Goes through seconds as a double and rounds half up; for example, 3 ticks at 1/25 are
		// 0.12 s, which is 120 ticks at 1/1000.
		final double resultSeconds = (double) ticks * src.numerator / src.denominator;
		double result = resultSeconds * denominator / numerator;
		return DoubleMath.roundToLong( result, RoundingMode.HALF_UP );
	}
	
	/** Convert to Timebase from {@link RationalTime#timebase} */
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

    public static Timebase of(long numerator, long denominator) {
    	// of() casts the result of reduce() to Timebase, which holds because withParts() below
    	// builds a Timebase.
    	return (Timebase) new Timebase(numerator, denominator).reduce();
    }
    
    @Override
	protected LongRational withParts(long numerator, long denominator) {
    	return create(numerator, denominator);
	}
    
}
