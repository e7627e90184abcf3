package de.lanteno.media.av.time;

import com.google.common.base.Preconditions;
import com.google.common.math.DoubleMath;
import com.google.common.math.LongMath;

import de.lanteno.math.MathUtil;
import de.lanteno.media.av.FrameRate;

import java.math.RoundingMode;

/**
 * A point in time on a Timeline.
 */
public class RationalTime implements Comparable {

	/** The origin of the underlying time scale */
    public static RationalTime ZERO = ofTicks(0);
    /** Special maximum time value, ordered after all finite times */
    public static RationalTime MAX_TIME = of(Long.MAX_VALUE, TimeBase.of(-1, Integer.MIN_VALUE));
    /** Invalid time value */
    public static RationalTime INVALID = of(0l, TimeBase.of(0, 1));
    /** Positive infinity */
    public static RationalTime POS_INFINITY = of(Long.MAX_VALUE, TimeBase.of(-1, Integer.MIN_VALUE));
    /** Negative infinity */
    public static RationalTime NEG_INFINITY = of(Long.MIN_VALUE, TimeBase.of(-1, Integer.MIN_VALUE));

    /**
     * Special values below are recognised by identity, not by their ticks or timebase.
     */
    public final long ticks;

    /** Corresponds to one tick */
    public final TimeBase timebase;
    
    /** True if this time was rounded when it was scaled or converted */
    private boolean inexact;

    /**
     * inexact is set only by scale() and convertTo().
     */
    private RationalTime(long ticks, TimeBase timebase, boolean inexact) {
        Preconditions.checkNotNull(timebase, "no timebase specified");
        this.ticks = ticks;
        this.timebase = timebase;
        
        this.inexact = inexact;
    }

    /** Returns a RationalTime with 1 microsecond as timebase */
    public static RationalTime ofTicks(long value) {
        return new RationalTime(value, TimeBase.MICROSECONDS, false);
    }

    /** Returns a RationalTime with a timebase of {@code 1/denominator} */
    public static RationalTime ofRational(long numerator, long denominator) {
        // The numerator becomes the tick count; for example, (3, 25) is 3 ticks of 1/25, i.e. 0.12
        // s.
        return new RationalTime(numerator, TimeBase.of(1, denominator), false);
    }

    public static RationalTime of(long ticks, TimeBase timebase) {
        return new RationalTime(ticks, timebase, false);
    }
    
    /** The same time given in the media buffers' form; INVALID stays INVALID. */
    public static RationalTime of(TimeValue time) {
        return time.isInvalid() ? INVALID : of(time.ticks, time.timebase);
    }

    public static RationalTime ofFrameRate(long frameCount, FrameRate frameRate) {
    	return new RationalTime(frameCount, TimeBase.of(frameRate.getTimeBase()), false);
    }

    public RationalTime plusTicks(long ticks) {
    	if (!isFinite()) {
    		return this;
    	}
        // checkedAdd throws ArithmeticException on long overflow.
        return of(LongMath.checkedAdd(this.ticks, ticks), this.timebase);
    }

    /**
     * Returns a new RationalTime with the specified RationalTime added.
     * @throws NullPointerException If the specified RationalTime is null.
     */
    public RationalTime plus(RationalTime other) {
        Preconditions.checkNotNull(other);
        if (isInvalid() || other.isInvalid()) {
            return INVALID;
        }
        // Order matters: INVALID wins first, then opposite infinities give INVALID, then an
        // infinite operand, then MAX_TIME.
        if (isPosInfinity() && other.isNegInfinity())
            return INVALID;
        if (isNegInfinity() && other.isPosInfinity())
            return INVALID;
        if (isInfinite())
            return this;
        if (other.isInfinite())
            return other;
        if (isMaxTime())
            return this;
        if (other.isMaxTime())
            return other;
        if (other.timebase.equals(timebase)) {
            return plusTicks(other.ticks);
        } else {
            // Both are brought to 1/lcm of the denominators. For example, 3 ticks at 1/25 plus 2
            // at 1/30 gives 18 + 10 = 28 ticks at 1/150. Any overflow throws ArithmeticException.
            long commonDrate = MathUtil.lcm(timebase.getDenominator(), other.timebase.getDenominator());
            long preMul = LongMath.checkedMultiply(timebase.getNumerator(), commonDrate / timebase.getDenominator());
            long ourMul = LongMath.checkedMultiply(other.timebase.getNumerator(), commonDrate / other.timebase.getDenominator());
            return of(LongMath.checkedAdd(LongMath.checkedMultiply(ticks, preMul), LongMath.checkedMultiply(other.ticks, ourMul)),
                    TimeBase.of(1, commonDrate));
        }
    }

    public RationalTime minusTicks(long ticks) {
    	if (!isFinite()) {
    		return this;
    	}
        return of(LongMath.checkedSubtract(this.ticks, ticks), this.timebase);
    }

    public RationalTime minus(RationalTime other) {
        Preconditions.checkNotNull(other);
        if (isInvalid() || other.isInvalid())
            return INVALID;
        if (isPosInfinity() && other.isPosInfinity())
            return INVALID;
        if (isNegInfinity() && other.isNegInfinity())
            return INVALID;
        if (isInfinite())
            return this;
        if (other.isInfinite())
            return other.isPosInfinity() ? NEG_INFINITY : POS_INFINITY;
        if (isMaxTime())
            return this;
        if (other.isMaxTime())
            return other;
        // A zero operand returns this unchanged, whatever its timebase.
        if (other.ticks == 0) {
            return this;
        } else if (other.timebase.equals(timebase)) {
            return minusTicks(other.ticks);
        } else {
            long commonDrate = MathUtil.lcm(timebase.getDenominator(), other.timebase.getDenominator());
            long preMul = LongMath.checkedMultiply(timebase.getNumerator(), commonDrate / timebase.getDenominator());
            long ourMul = LongMath.checkedMultiply(other.timebase.getNumerator(), commonDrate / other.timebase.getDenominator());
            return of(LongMath.checkedSubtract(LongMath.checkedMultiply(ticks, preMul), LongMath.checkedMultiply(other.ticks, ourMul)),
                    TimeBase.of(1, commonDrate));
        }
    }

    /** True if any of the special values like POS_INFINITY are used */
    private boolean isSpecial(RationalTime t) {
        return t == MAX_TIME || t == POS_INFINITY || t == NEG_INFINITY;
    }

    /**
     * Returns a new RationalTime with the ticks multiplied by the specified factor, rounded half up.
     * @param factor 0.5 for 1/2
     */
    public RationalTime scale(double factor) {
    	if (!isFinite()) {
    		return this;
    	}
    	// Returns the same instance, keeping its inexact flag.
    	if ( factor==1 ) {
    		return this;
    	}
        double resultTicks = ticks * factor;
        
        long ticks = DoubleMath.roundToLong( resultTicks, RoundingMode.HALF_UP );
		// Marked inexact when rounding changed the value; for example, 3 ticks times 0.5 is 1.5,
		// which becomes 2.
		return new RationalTime( ticks, timebase, resultTicks!= ticks  );
    }
    
    /** Rescale to a timebase of {@code 1/hertz}. */
    public RationalTime rescale(int hertz) {
    	return convertTo( TimeBase.of(1, hertz) );
    }
    
    public RationalTime rescale(int hertz, RoundingMode rounding) {
    	return convertTo( TimeBase.of(1, hertz), rounding );
    }
    
    /** Returns the new time with the specified target {@code timebase} and rounding it {@link RoundingMode#HALF_UP}. */
    public RationalTime convertTo( TimeBase timebase )
    {
        return convertTo(timebase, RoundingMode.HALF_UP);
    }

    /** Returns the new time with the specified target {@code timebase} so it will be rounded as
     * the {@code rounding} mode specifies. */
    public RationalTime convertTo(TimeBase timebase, RoundingMode rounding) {
    	if (!isFinite())
    		return this;
    	if (this.timebase.equals(timebase)) {
    		// Same timebase returns a copy with inexact cleared.
    		return new RationalTime(this.ticks, timebase, false);
    	}
        // Computed as ticks * srcNum * dstDen / (srcDen * dstNum) in double; for example, 3 ticks
        // at 1/25 give 120 at 1/1000.
        double resultTicks = (double) ticks * this.timebase.getNumerator() * timebase.getDenominator() /
                (this.timebase.getDenominator()*(double)timebase.getNumerator());
        // roundToLong throws ArithmeticException if the result is outside the long range.
        long ticks = DoubleMath.roundToLong( resultTicks, rounding );
		return new RationalTime( ticks, timebase, resultTicks!= ticks  );
    }

    public RationalTime convertTo(FrameRate frameRate) {
    	return convertTo(TimeBase.of(frameRate.getTimeBase()));
    }

    /** Returns this time in seconds */
    public double toSeconds() {
    	if ( this == POS_INFINITY )
    		return Double.POSITIVE_INFINITY;
    	if ( this == NEG_INFINITY )
    		return Double.NEGATIVE_INFINITY;
        return timebase.scale( ticks );
    }
    
    /** Returns a RationalTime in microseconds for the given seconds */
    public static RationalTime ofSeconds(double seconds) {
        // Rounded to the nearest microsecond.
        return RationalTime.ofTicks(TimeBase.MICROSECONDS.secondsToTicks(seconds));
    }

    /** Returns this time in milliseconds, rounded half up */
    public long toMillis() {
    	return convertTo(TimeBase.MILLISECONDS).ticks;
    }

    public long toMicros() {
        return convertTo(TimeBase.MICROSECONDS).ticks;
    }

    /**
     * Compares the specified object and returns {@code true} if both represent the same timeline point.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RationalTime)) {
            return false;
        }
        RationalTime rt = (RationalTime) o;
        // INVALID and the special values equal only themselves, through the identity check above.
        if (!isValid() || !rt.isValid())
            return  false;
        if (isSpecial(this) || isSpecial(rt)) {
            return false;
        }
        // Equal across timebases; for example, 1 tick at 1/25 equals 40 ticks at 1/1000.
        return minus(rt).ticks == 0;
    }

    public boolean isAfter(RationalTime t) {
        // compareValue returns only -1, 0 or 1, so comparing with 1 is enough.
        return compareValue(t) == 1;
    }

    public boolean isBefore(RationalTime t) {
        return compareValue(t) == -1;
    }

    /**
     * Returns a value of {@code -1}, zero, or {@code 1} as this RationalTime has a lower, same or higher time value.
     * @throws NullPointerException If the specified RationalTime is null.
     */
    public int compareValue(RationalTime ft) {
        Preconditions.checkNotNull( ft );

        if ( this == ft ) {
            return 0;
        }

        // Invalid sorts after everything else.
        if (isInvalid()) {
            return 1;
        }
        if (ft.isInvalid()) {
            return -1;
        }

        // Check for infinities
        if (this == POS_INFINITY || ft == NEG_INFINITY)
            return 1;
        if (this == NEG_INFINITY || ft == POS_INFINITY)
            return -1;
        if (isMaxTime())
            return 1;
        if (ft.isMaxTime())
            return -1;

        long res = minus(ft).ticks;
        return res < 0 ? -1 : (res > 0 ? 1 : 0);
    }

    /**
     * Returns a string representation of this time.
     */
    @Override
    public String toString() {
    	if (this == POS_INFINITY)
    		return "POS_INFINITY";
        if (this == NEG_INFINITY)
            return "NEG_INFINITY";
        return "[ticks: " + ticks + ", base: " + timebase + ", seconds: " + toSeconds() + "]";
    }

    public static RationalTime min( RationalTime a, RationalTime b)
    {
        // On a tie returns a.
        return a.compareValue(b) > 0 ? b : a;
    }

    public static RationalTime max( RationalTime a, RationalTime b)
    {
        // On a tie returns b.
        return a.compareValue(b) > 0 ? a : b;
    }

    /** Provides a value of zero in a given timebase */
    public static RationalTime zeroIn(TimeBase timebase) {
        return RationalTime.of(0l, timebase);
    }

    /** True if this is {@link #MAX_TIME} */
    public boolean isMaxTime()
    {
        return this == MAX_TIME;
    }

    public boolean isFinite()
    {
        return isValid() && !isSpecial( this );
    }

    public boolean isValid()
    {
        return INVALID != this;
    }

    public boolean isInvalid()
    {
        return INVALID == this;
    }
    
    public boolean isInfinite() 
    {
        return POS_INFINITY.equals( this ) || NEG_INFINITY.equals( this );
    }

    public boolean isPosInfinity() {
    	return POS_INFINITY.equals(this);
    }
    
    public boolean isNegInfinity() {
    	return NEG_INFINITY.equals(this);
    }
    
    /**
     * True if this instance is {@link #isFinite()} and its {@link #ticks} value was rounded
     * when it was scaled or converted.
     */
    public boolean isInexact()
    {
        // Special and INVALID values are never inexact.
        return isFinite() && inexact;
    }

	@Override
	public int compareTo(Object o) {
		// Throws ClassCastException for anything that is not a RationalTime.
		return compareValue( (RationalTime)o );
	}

}
