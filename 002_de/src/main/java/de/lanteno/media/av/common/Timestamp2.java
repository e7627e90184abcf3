/*
 * Represents a point in time as a long tick count on a rational TimeBase clock, with four sentinel
 * instances (MAX_VALUE, UNDEFINED, POS_INFINITY, NEG_INFINITY) told apart by reference. Arithmetic
 * and conversion return a new instance or the receiver itself. Each operation first filters out
 * the sentinels, then works on ticks: it uses the lcm of both denominators when the clocks differ,
 * and checked long math that throws ArithmeticException on overflow. Scaling and clock conversion
 * round through double and set an inexact flag when rounding changed the value. equals, hashCode
 * and compareWith judge the instant a value denotes, not the clock it is written in.
 */
package de.lanteno.media.av.common;

import de.lanteno.media.av.time.TimeBase;

import com.google.common.base.Preconditions;
import com.google.common.math.DoubleMath;
import com.google.common.math.LongMath;

import de.lanteno.media.av.FrameRate;
import de.lanteno.math.MathUtil;

import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * An instant as a tick count on a TimeBase. Special values are recognised by reference identity, not
 * by their fields, so MAX_VALUE and POS_INFINITY stay distinct although both hold the same ticks
 * and clock.
 */
public class Timestamp2 implements Comparable {

  /**
   * ZERO uses TimeBase.DEFAULT, but equals compares instants, so it equals a zero-tick value on
   * any other clock.
   */
  public static Timestamp2 ZERO = Timestamp2.ofTicks(0L);
  /**
   * The arithmetic methods let MAX_VALUE absorb finite operands the way an infinity does, while
   * compareWith orders it just below POS_INFINITY.
   */
  public static Timestamp2 MAX_VALUE = Timestamp2.ofTicksIn(Long.MAX_VALUE, TimeBase.of(-1L, Integer.MIN_VALUE));
  /**
   * UNDEFINED is what undefined sums and differences produce, such as POS_INFINITY plus
   * NEG_INFINITY, and compareWith sorts it after every other value.
   */
  public static Timestamp2 UNDEFINED = Timestamp2.ofTicksIn(0L, TimeBase.of(0l, 1l));
  public static Timestamp2 POS_INFINITY = Timestamp2.ofTicksIn(Long.MAX_VALUE, TimeBase.of(-1L, Integer.MIN_VALUE));
  public static Timestamp2 NEG_INFINITY = Timestamp2.ofTicksIn(Long.MIN_VALUE, TimeBase.of(-1L, Integer.MIN_VALUE));

  public final long ticks;
  public final TimeBase timebase;

  /**
   * Set when rounding in scale or convertRounded changed the value; isInexact reports it only for
   * non-sentinel values.
   */
  private boolean inexact;

  /**
   * Every factory ends here; a null timebase throws NullPointerException with the given message.
   */
  private Timestamp2(long ticks, TimeBase timebase, boolean inexact) {
    Preconditions.checkNotNull(timebase, "no timebase specified");
    this.ticks = ticks;
    this.timebase = timebase;
    this.inexact = inexact;
  }

  public static Timestamp2 ofTicks(long ticks) {
    return new Timestamp2(ticks, TimeBase.DEFAULT, false);
  }

  /**
   * The clock is 1/timescale, so timescale 90000 gives ticks of 1/90000.
   */
  public static Timestamp2 ofTicksAt(long ticks, int timescale) {
    return new Timestamp2(ticks, TimeBase.of(1L, timescale), false);
  }

  public static Timestamp2 ofTicksIn(long ticks, TimeBase clock) {
    return new Timestamp2(ticks, clock, false);
  }

  /**
   * Each tick is one frame, because the clock is the frame rate's frame duration.
   */
  public static Timestamp2 ofTicksAtFrameRate(long ticks, FrameRate frameRate) {
    return new Timestamp2(ticks, frameRate.getFrameDuration(), false);
  }

  /*
   * MATHS
   */

  public Timestamp2 addTicks(long additionalTicks) {
    // Sentinels come back unchanged, so adding ticks to an infinity or to UNDEFINED does nothing.
    if (!isValid()) {
      return this;
    }
    // Throws ArithmeticException if the sum leaves the long range; the result keeps this clock and
    // is marked exact.
    return Timestamp2.ofTicksIn(LongMath.checkedAdd(ticks, additionalTicks), timebase);
  }

  public Timestamp2 plus(Timestamp2 timestamp) {
    Preconditions.checkNotNull(timestamp);
    // Checks run in precedence order: UNDEFINED wins, opposite infinities cancel to UNDEFINED,
    // then an infinity wins, then MAX_VALUE.
    if (isUndefined() || timestamp.isUndefined()) {
      return Timestamp2.UNDEFINED;
    } else if (isPositiveInfinity() && timestamp.isNegativeInfinity()) {
      return Timestamp2.UNDEFINED;
    } else if (isNegativeInfinity() && timestamp.isPositiveInfinity()) {
      return Timestamp2.UNDEFINED;
    } else if (isInfinite()) {
      return this;
    } else if (timestamp.isInfinite()) {
      return timestamp;
    } else if (isMaxValue()) {
      return this;
    } else if (timestamp.isMaxValue()) {
      return timestamp;
    }

    if (timestamp.timebase.equals(this.timebase)) {
      return addTicks(timestamp.ticks);
    }

    // Different clocks: both operands are rewritten in ticks of 1/lcm(den1, den2). Example: 10
    // ticks at 1/25 plus 3 ticks at 1/30 gives commonden 150, numscale 6 and densscale 5, so 10*6
    // + 3*5 = 75 ticks at 1/150.
    long commonden = MathUtil.lcm(this.timebase.getDenominator(), timestamp.timebase.getDenominator());
    long numscale = LongMath.checkedMultiply(this.timebase.getNumerator(), commonden / this.timebase.getDenominator());
    long densscale = LongMath.checkedMultiply(timestamp.timebase.getNumerator(), commonden / timestamp.timebase.getDenominator());
    return Timestamp2.ofTicksIn(
            LongMath.checkedAdd(
                    LongMath.checkedMultiply(this.ticks, numscale),
                    LongMath.checkedMultiply(timestamp.ticks, densscale)
            ),
            TimeBase.of(1L, commonden)
    );
  }

  public Timestamp2 subtractTicks(long ticks) {
    if (!isValid()) {
      return this;
    }
    return Timestamp2.ofTicksIn(LongMath.checkedSubtract(this.ticks, ticks), timebase);
  }

  public Timestamp2 minus(Timestamp2 timestamp) {
    Preconditions.checkNotNull(timestamp);
    if (isUndefined() || timestamp.isUndefined()) {
      return Timestamp2.UNDEFINED;
    } else if (isPositiveInfinity() && timestamp.isPositiveInfinity()) {
      return Timestamp2.UNDEFINED;
    } else if (isNegativeInfinity() && timestamp.isNegativeInfinity()) {
      return Timestamp2.UNDEFINED;
    } else if (isInfinite()) {
      return this;
    } else if (timestamp.isInfinite()) {
      return timestamp.isPositiveInfinity() ? Timestamp2.NEG_INFINITY : Timestamp2.POS_INFINITY;
    } else if (isMaxValue()) {
      return this;
    } else if (timestamp.isMaxValue()) {
      return Timestamp2.NEG_INFINITY;
    }

    // Subtracting any zero returns this unchanged, keeping its own clock and inexact flag whatever
    // the other clock is.
    if (timestamp.ticks == 0L) {
      return this;
    }

    if (timestamp.timebase.equals(this.timebase)) {
      return subtractTicks(timestamp.ticks);
    } else {
      // Uses the same lcm rewriting as plus, with checked subtraction; the difference is counted
      // on the 1/commonden clock.
      long commonden = MathUtil.lcm(this.timebase.getDenominator(), timestamp.timebase.getDenominator());
      long numscale = LongMath.checkedMultiply(this.timebase.getNumerator(), commonden / this.timebase.getDenominator());
      long densscale = LongMath.checkedMultiply(timestamp.timebase.getNumerator(), commonden / timestamp.timebase.getDenominator());
      return Timestamp2.ofTicksIn(
              LongMath.checkedSubtract(
                      LongMath.checkedMultiply(this.ticks, numscale),
                      LongMath.checkedMultiply(timestamp.ticks, densscale)
              ),
              TimeBase.of(1L, commonden)
      );
    }
  }

  /**
   * Covers the three long-range sentinels; UNDEFINED is tested separately through isDefined.
   */
  private boolean isSpecial(Timestamp2 t) {
    return t == MAX_VALUE || t == POS_INFINITY || t == NEG_INFINITY;
  }

  public Timestamp2 scale(double value) {
    if (!isValid()) {
      return this;
    }
    // Example: 3 ticks times 0.5 is 1.5, which HALF_UP rounds to 2, and the result is flagged
    // inexact. roundToLong throws ArithmeticException for NaN, infinite or out-of-range products.
    double ts = (double) this.ticks * value;
    long tsLong = DoubleMath.roundToLong(ts, RoundingMode.HALF_UP);
    return new Timestamp2(tsLong, timebase, !(ts == tsLong));
  }

  /*
   * CLOCKS
   */

  public Timestamp2 rescale(int newBaseDenominator) {
    return convert(TimeBase.of(1, newBaseDenominator));
  }

  public Timestamp2 rescaleRounded(int newBaseDenominator, RoundingMode roundingMode) {
    return convertRounded(TimeBase.of(1, newBaseDenominator), roundingMode);
  }

  public Timestamp2 convert(TimeBase targetClock) {
    return convertRounded(targetClock, RoundingMode.HALF_UP);
  }

  public Timestamp2 convertRounded(TimeBase targetClock, RoundingMode roundingMode) {
    if (!isValid()) {
      return this;
    }
    // When the clock already matches, the result is a copy with the inexact flag cleared.
    if (timebase.equals(targetClock)) {
      return new Timestamp2(ticks, targetClock, false);
    }
    // Ticks are scaled by (srcNum * dstDen) / (srcDen * dstNum) in double. Example: 1 tick at 1/30
    // into 1/25 is 25/30, about 0.83, which HALF_UP rounds to 1, flagged inexact. By contrast, 10
    // ticks at 1/25 into 1/30 is exactly 12.
    double exactResult = (double) ticks * this.timebase.getNumerator() * targetClock.getDenominator() / ((double) this.timebase.getDenominator() * targetClock.getNumerator());
    long roundedResult = DoubleMath.roundToLong(exactResult, roundingMode);
    return new Timestamp2(roundedResult, targetClock, !(exactResult == roundedResult));
  }

  public Timestamp2 convertToFrameRate(FrameRate frameRate) {
    return convert(frameRate.getFrameDuration());
  }

  /*
   * GETTER
   */
  public double getSeconds() {
    // Only the two infinities are mapped here; MAX_VALUE and UNDEFINED go through the clock's
    // ticksToSeconds like any other value.
    if (this == POS_INFINITY) {
      return Double.POSITIVE_INFINITY;
    } else if (this == NEG_INFINITY) {
      return Double.NEGATIVE_INFINITY;
    }
    return timebase.ticksToSeconds(ticks);
  }

  public static Timestamp2 fromSeconds(double seconds) {
    // TimeBase turns the seconds into DEFAULT-clock ticks, and the result is marked exact.
    return Timestamp2.ofTicks(TimeBase.DEFAULT.secondsToTicks(seconds));
  }

  public long getMillis() {
    // Rounds HALF_UP into milliseconds; convert returns a sentinel as itself, so its raw ticks
    // come back.
    return convert(TimeBase.MILLISECONDS).ticks;
  }

  public long getDefaultTicks() {
    return convert(TimeBase.DEFAULT).ticks;
  }

  public static Timestamp2 zeroIn(TimeBase timebase) {
    return Timestamp2.ofTicksIn(0L, timebase);
  }

  public boolean isMaxValue() {
    return this == MAX_VALUE;
  }

  public boolean isValid() {
    return isDefined() && !isSpecial(this);
  }

  public boolean isDefined() {
    return UNDEFINED != this;
  }

  public boolean isUndefined() {
    return UNDEFINED == this;
  }

  public boolean isInfinite() {
    // equals matches a sentinel only by identity, so these checks are reference tests.
    return POS_INFINITY.equals(this) || NEG_INFINITY.equals(this);
  }

  public boolean isPositiveInfinity() {
    return POS_INFINITY.equals(this);
  }

  public boolean isNegativeInfinity() {
    return NEG_INFINITY.equals(this);
  }

  public boolean isInexact() {
    return isValid() && inexact;
  }

  /*
   * COMPARATORS
   */

  @Override public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Timestamp2)) {
      return false;
    }
    Timestamp2 timestamp = (Timestamp2) obj;
    // Distinct instances are equal when their difference is zero, whatever their clocks; sentinels
    // and UNDEFINED equal only themselves. Example: 3 ticks at 1/30 against 100 ticks at 1/1000
    // gives 300 - 300 = 0 on the 1/3000 clock, so they are equal.
    if (this.isDefined() && timestamp.isDefined() && !isSpecial(this) && !isSpecial(timestamp)) {
      return this.minus(timestamp).ticks == 0;
    }
    return false;
  }

  @Override public int hashCode() {
    // Sentinels use identity hashing, which agrees with equals for them.
    if (!isValid()) {
      return super.hashCode();
    }
    // Hash the reduced fraction ticks * num / den so value-equal timestamps on other clocks match.
    BigInteger n = BigInteger.valueOf(ticks).multiply(BigInteger.valueOf(timebase.getNumerator()));
    BigInteger d = BigInteger.valueOf(timebase.getDenominator());
    // A negative denominator is moved onto the numerator so equal fractions share one sign form.
    if (d.signum() < 0) {
      n = n.negate();
      d = d.negate();
    }
    // Example: 3 ticks at 1/30 reduces to 1/10, as does 100 ticks at 1/1000, so both hash alike.
    // For zero ticks the gcd is d, so every zero hashes as 0/1.
    BigInteger g = n.gcd(d);
    return 31 * n.divide(g).hashCode() + d.divide(g).hashCode();
  }

  public boolean isAfter(Timestamp2 timestamp) {
    int comp = compareWith(timestamp);
    // compareWith returns only -1, 0 or 1, so these exact tests cover every outcome.
    return comp == 1;
  }

  public boolean isBefore(Timestamp2 timestamp) {
    int comp = compareWith(timestamp);
    return comp == -1;
  }

  public int compareWith(Timestamp2 timestamp) {
    Preconditions.checkNotNull(timestamp);
    // The resulting order, low to high, is NEG_INFINITY, finite values, MAX_VALUE, POS_INFINITY,
    // then UNDEFINED.
    if (this == timestamp) {
      return 0;
    } else if (isUndefined()) {
      return 1;
    } else if (timestamp.isUndefined()) {
      return -1;
    } else if (this == POS_INFINITY || timestamp == NEG_INFINITY) {
      return 1;
    } else if (this == NEG_INFINITY || timestamp == POS_INFINITY) {
      return -1;
    }
    // MAX_VALUE is handled here, since minus() yields no real difference for it.
    else if (isMaxValue()) {
      return 1;
    } else if (timestamp.isMaxValue()) {
      return -1;
    }
    // The sign of the difference decides; its ticks are counted on whichever clock minus returns.
    long millis = minus(timestamp).ticks;
    if (millis < 0) {
      return -1;
    } else if (millis > 0) {
      return 1;
    }
    return 0;
  }

  @Override public String toString() {
    if (this == POS_INFINITY) {
      return "POS_INFINITY";
    } else if (this == NEG_INFINITY) {
      return "NEG_INFINITY";
    }
    // MAX_VALUE and UNDEFINED print their fields, because only the infinities get names here.
    return "[ticks: " + ticks + ", base: " + timebase + ", seconds: " + getSeconds() + "]";
  }

  public static Timestamp2 min(Timestamp2 timestamp1, Timestamp2 timestamp2) {
    // On a tie the first argument is returned.
    return timestamp1.compareWith(timestamp2) > 0 ? timestamp2 : timestamp1;
  }

  public static Timestamp2 max(Timestamp2 timestamp1, Timestamp2 timestamp2) {
    // On a tie the second argument is returned.
    return timestamp1.compareWith(timestamp2) > 0 ? timestamp1 : timestamp2;
  }

  @Override public int compareTo(Object o) {
    // A non-Timestamp2 argument throws ClassCastException, and null throws NullPointerException
    // from compareWith.
    return compareWith((Timestamp2) o);
  }
}
