/*
 * Represents a point or span of time as a tick count over a TimeBase, with sentinel instances,
 * compared by identity, for invalid, indefinite and the two infinities. plus and minus settle the
 * sentinels first. They then add directly when the timebases match, or rescale both operands to a
 * common 1/lcm base using overflow-checked long math. Conversion and scaling go through double and
 * round, and an approximate flag records whether rounding changed the value. equals, hashCode and
 * compare treat values over different timebases as equal when they denote the same time.
 */
package de.lanteno.media.av.time;

import com.google.common.base.Preconditions;
import com.google.common.math.DoubleMath;
import com.google.common.math.LongMath;

import de.lanteno.math.MathUtil;
import de.lanteno.media.av.FrameRate;

import java.math.BigInteger;
import java.math.RoundingMode;

public class TimeValue implements Comparable<TimeValue> {
	
	/**
	 * Zero ticks in the SECONDS base; it equals zero in any other base.
	 */
	public static TimeValue ZERO = ofTicks(0);
	/**
	 * INDEFINITE and POSITIVE_INFINITY hold the same fields but are separate objects; every
	 * sentinel test compares by identity, so only these exact instances count.
	 */
	public static TimeValue INDEFINITE = TimeValue.of(Long.MAX_VALUE, TimeBase.of(-1, Integer.MIN_VALUE));
	/**
	 * Any other value with these fields is an ordinary zero, not INVALID.
	 */
	public static TimeValue INVALID =  TimeValue.of(0, TimeBase.of(0, 1));
	public static TimeValue POSITIVE_INFINITY = TimeValue.of(Long.MAX_VALUE, TimeBase.of(-1, Integer.MIN_VALUE));
	public static TimeValue NEGATIVE_INFINITY = TimeValue.of(Long.MIN_VALUE, TimeBase.of(-1, Integer.MIN_VALUE));

	public final long ticks;
	public final TimeBase timebase;	
	/**
	 * Set only by the constructor: true when scale or convertTo had to round; isApproximate
	 * reports it only for finite values.
	 */
	private boolean approximate;
	
	private TimeValue(final long ticks, final TimeBase timebase, final boolean approximate) {
		super();
		Preconditions.checkNotNull(timebase, "no timebase specified");
		this.ticks = ticks;
		this.timebase = timebase;
		this.approximate = approximate;
	}

	public static TimeValue ofTicks(final long ticks) {
		return new TimeValue(ticks,TimeBase.SECONDS, false);
	}

	public static TimeValue ofRational(final long ticks, final long denominator) {
		return new TimeValue(ticks, TimeBase.of(1L, denominator), false);
	}

	public static TimeValue of(final long ticks, final TimeBase timebase) {
		return new TimeValue(ticks, timebase, false);
	}

	public static TimeValue ofRate(final long ticks, final FrameRate rate) {
		return new TimeValue(ticks, rate.getTimeBase(), false);
	}

	/**
	 * Non-finite values absorb the addition; checkedAdd throws ArithmeticException on long
	 * overflow.
	 */
	public TimeValue plus(final long ticks) {
		if (!isFinite()) {
			return this;
		}
		return of(LongMath.checkedAdd(this.ticks, ticks), timebase);
	}

	public TimeValue plus(final TimeValue other) {
		Preconditions.checkNotNull(other);
		// The order of checks matters: INVALID wins first, then opposite infinities give INVALID,
		// then an infinity, then INDEFINITE, and only after that does real arithmetic run.
		if (isInvalid() || other.isInvalid()) {
			return INVALID;
		}

		if (isPositiveInfinity() && other.isNegativeInfinity()) {
			return INVALID;
		}
		if (isNegativeInfinity() && other.isPositiveInfinity()) {
			return INVALID;
		}
		if (isInfinite()) {
			return this;
		} else if (other.isInfinite()) {
			return other;
		}
		if (isIndefinite()) {
			return this;
		} else if (other.isIndefinite()) {
			return other;
		}

		if (other.timebase.equals(timebase)) {
			return plus(other.ticks);
		}
		// With different bases, both tick counts are rescaled to 1/lcm of the denominators, with
		// each numerator folded into its multiplier: 1 tick at 1/25 plus 1 tick at 1/30 gives lcm
		// 150 and multipliers 6 and 5, so 11 ticks at 1/150.
		final long lcm = MathUtil.lcm(timebase.getDenominator(), other.timebase.getDenominator());
		final long multiplier = LongMath.checkedMultiply(timebase.getNumerator(), lcm / timebase.getDenominator());
		final long otherMultiplier = LongMath.checkedMultiply(other.timebase.getNumerator(), lcm / other.timebase.getDenominator());
		return TimeValue.of(
				LongMath.checkedAdd(
						LongMath.checkedMultiply(ticks, multiplier),
						LongMath.checkedMultiply(other.ticks, otherMultiplier)
						),
				TimeBase.of(1, lcm)
				);
	}

	public TimeValue minus(final long ticks) {
		if ( !isFinite()) {
			return this;
		}
		return of(LongMath.checkedSubtract(this.ticks, ticks), timebase);
	}

	public TimeValue minus(final TimeValue other) {
		Preconditions.checkNotNull(other);
		if (isInvalid() || other.isInvalid()) {
			return INVALID;
		}

		// Subtracting like infinities is undefined; an infinity minus any finite value stays
		// itself, and a finite value minus an infinity gives the opposite infinity.
		if (isPositiveInfinity() && other.isPositiveInfinity()) {
			return INVALID;
		}
		if (isNegativeInfinity() && other.isNegativeInfinity()) {
			return INVALID;
		}
		if (isInfinite()) {
			return this;
		} else if (other.isInfinite()) {
			return other.isPositiveInfinity() ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
		}
		if (isIndefinite()) {
			return this;
		} else if (other.isIndefinite()) {
			return other;
		}
		// Subtracting zero returns this unchanged, in its own base and with its approximate flag,
		// whatever base the zero uses.
		if (other.ticks == 0) {
			return this;
		}
		if (other.timebase.equals(timebase)) {
			return minus(other.ticks);
		}
		// 3 ticks at 1/25 minus 2 ticks at 1/50 gives lcm 50, so 6 - 2 = 4 ticks at 1/50.
		final long lcm = MathUtil.lcm(timebase.getDenominator(), other.timebase.getDenominator());
		final long multiplier = LongMath.checkedMultiply(timebase.getNumerator(), lcm / timebase.getDenominator());
		final long otherMultiplier = LongMath.checkedMultiply(other.timebase.getNumerator(), lcm / other.timebase.getDenominator());
		return TimeValue.of(
				LongMath.checkedSubtract(
						LongMath.checkedMultiply(ticks, multiplier),
						LongMath.checkedMultiply(other.ticks, otherMultiplier)
						),
				TimeBase.of(1, lcm)
				);
	}

	/**
	 * Checks the argument by identity, not this.
	 */
	private boolean isSentinel(final TimeValue t) {
		return t == TimeValue.INDEFINITE
				|| t == TimeValue.POSITIVE_INFINITY 
				|| t == TimeValue.NEGATIVE_INFINITY;
	}

	public TimeValue scale(final double multiplier) {
		if (!isFinite()) {
			return this;
		}
		if (multiplier == 1.0) {
			return this;
		}
		// Rounded HALF_UP in the same base: 3 ticks times 0.5 is 1.5, which gives 2 ticks marked
		// approximate; a NaN or out-of-range product makes roundToLong throw ArithmeticException.
		final double d = ticks * multiplier;
		final long l = DoubleMath.roundToLong(d, RoundingMode.HALF_UP);
		return new TimeValue(l, timebase, d != l);
	}

	public TimeValue convertTo(final int denominator) {
		return convertTo(TimeBase.of(1, denominator));
	}

	public TimeValue convertTo(final int denominator, RoundingMode mode) {
		return convertTo(TimeBase.of(1, denominator), mode);
	}

	public TimeValue convertTo(final TimeBase base) {
		return convertTo(base, RoundingMode.HALF_UP);
	}

	public TimeValue convertTo(final TimeBase base, RoundingMode mode) {
		if (!isFinite()) {
			return this;
		}
		// The same base gives a fresh copy with the approximate flag cleared.
		if (timebase.equals(base)) {
			return new TimeValue(ticks, base, false);
		}
		// Computes ticks * old numerator * new denominator / (old denominator * new numerator) in
		// double: 1 tick at 1/25 into 1/30 gives 1.2, which is rounded to 1 and marked
		// approximate.
		final double d = (double) ticks * timebase.getNumerator() * base.getDenominator() / ((double)timebase.getDenominator() * base.getNumerator());
		final long l = DoubleMath.roundToLong(d, mode);
		return new TimeValue(l, base, d != l);
	}

	public TimeValue convertTo(final FrameRate rate) {
		return convertTo(rate.getTimeBase());
	}

	/**
	 * Only the two infinities are special-cased; INDEFINITE and INVALID go through ticksToSeconds
	 * like finite values.
	 */
	public double getSeconds() {
		if (this == TimeValue.POSITIVE_INFINITY) {
			return Double.POSITIVE_INFINITY;
		} else if (this == TimeValue.NEGATIVE_INFINITY) {
			return Double.NEGATIVE_INFINITY;
		}
		return timebase.ticksToSeconds(ticks);
	}

	/**
	 * Rounded to the nearest microsecond, so 1.5 stays 1.5 seconds.
	 */
	public static TimeValue fromSeconds(final double seconds) {
		return of(TimeBase.MICROSECONDS.secondsToTicks(seconds), TimeBase.MICROSECONDS);
	}

	/**
	 * Non-finite values skip conversion, so their raw ticks come back, for example Long.MAX_VALUE
	 * for POSITIVE_INFINITY.
	 */
	public long toMillis() {
		return convertTo(TimeBase.MILLISECONDS).ticks;
	}

	public long toSeconds() {
		return convertTo(TimeBase.SECONDS).ticks;
	}

	/**
	 * Compares the time denoted, not the fields: 1 tick at 1/25 equals 2 ticks at 1/50 because
	 * their difference is zero. INVALID and the sentinels equal only themselves.
	 */
	public boolean equals(final Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof TimeValue)) {
			return false;
		}		
		final TimeValue o = (TimeValue)other;
		if (!isValid() || !o.isValid()) {
			return false;
		}
		if (isSentinel(this)) {
			return false;
		}
		if (isSentinel(o)) {
			return false;
		}
		final TimeValue diff = minus(o);
		return diff.ticks == 0L;
	}

	@Override
	public int hashCode() {
		if (!isValid() || isSentinel(this)) {
			return System.identityHashCode(this);
		}
		// Hashes the reduced fraction ticks*numerator/denominator, so equal values over different
		// bases hash alike: 2 ticks at 1/50 reduces to 1/25, and every zero reduces to 0/1. The
		// gcd takes the denominator's sign, so the reduced denominator is positive.
		final BigInteger p = BigInteger.valueOf(ticks).multiply(BigInteger.valueOf(timebase.getNumerator()));
		final BigInteger q = BigInteger.valueOf(timebase.getDenominator());
		final BigInteger g = q.signum() < 0 ? p.gcd(q).negate() : p.gcd(q);
		return 31 * p.divide(g).hashCode() + q.divide(g).hashCode();
	}

	/**
	 * compare returns only -1, 0 or 1, so testing for exactly 1 or -1 is enough.
	 */
	public boolean isGreaterThan(final TimeValue other){
		return compare(other) == 1;
	}
		public boolean isLessThan(final TimeValue other){
			return compare(other) == -1;
		}

	/**
	 * Total order: NEGATIVE_INFINITY < finite values < INDEFINITE < POSITIVE_INFINITY < INVALID,
	 * with finite values ordered by the sign of their difference.
	 */
	public int compare(final TimeValue other) {
		Preconditions.checkNotNull(other);
		if (this == other) {
			return 0;
		}
		if (isInvalid()) {
			return 1;
		}
		if (other.isInvalid()) {
			return -1;
		}
		
		if (this == TimeValue.POSITIVE_INFINITY || other == TimeValue.NEGATIVE_INFINITY) {
			return 1;
		}
		if (this == TimeValue.NEGATIVE_INFINITY || other == TimeValue.POSITIVE_INFINITY) {
			return -1;
		}
		
		if (isIndefinite()) {
			return 1;
		}
		if (other.isIndefinite()) {
			return -1;
		}
		
		final TimeValue diff = minus(other);
		return diff.ticks < 0 ? -1 : (diff.ticks > 0 ? 1 : 0);
		
	}

	@Override
	public String toString() {
		if (this == TimeValue.POSITIVE_INFINITY) {
			return "POS_INFINITY";
		} else if (this == TimeValue.NEGATIVE_INFINITY) {
			return "NEG_INFINITY";
		}
		return "[ticks: " + ticks + ", base: " + timebase + ", seconds: " + getSeconds() + "]";
	}
	
	public static TimeValue min(final TimeValue v1, final TimeValue v2) {
		// On a tie, min returns v1 and max returns v2.
		return v1.compare(v2) > 0 ? v2 : v1;
	}

	public static TimeValue max(final TimeValue v1, final TimeValue v2) {
		return v1.compare(v2) > 0 ? v1 : v2;
	}

	public static TimeValue zeroIn(TimeBase timebase) {
		return of(0L, timebase);
	}
	
	public boolean isIndefinite() {
		return this == INDEFINITE;
	}

	public boolean isFinite() {
		// Finite excludes INVALID and all three sentinels.
		return isValid() && ! isSentinel(this);
	}

	public boolean isValid() {
		return INVALID != this;
	}

	public boolean isInvalid() {
		return INVALID == this;
	}

	public boolean isInfinite() {
		// equals reduces to identity for sentinels, so these checks match only the exact
		// constants.
		return TimeValue.POSITIVE_INFINITY.equals(this) || TimeValue.NEGATIVE_INFINITY.equals(this);
	}

	public boolean isPositiveInfinity() {
		return TimeValue.POSITIVE_INFINITY.equals(this);
	}

	public boolean isNegativeInfinity() {
		return TimeValue.NEGATIVE_INFINITY.equals(this);
	}
	
	public boolean isApproximate() {
		return isFinite() && approximate;
	}

	@Override
	public int compareTo(TimeValue o) {
		return compare(o);
	}
}
