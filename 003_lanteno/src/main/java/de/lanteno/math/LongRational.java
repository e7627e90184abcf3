/*
 * Immutable fraction of two longs with the same parse, print, reduce and equality rules as
 * IntRational, and without the preset reduction. multiply(), reduce() and invert() build their
 * results through withParts, so a subclass that overrides it gets results of its own type.
 * getIntNumerator, getIntDenominator and toIntRational narrow back to int and fail when a part
 * does not fit. multiply() throws ArithmeticException on long overflow.
 */
package de.lanteno.math;

import com.google.common.base.Preconditions;
import com.google.common.math.DoubleMath;
import com.google.common.math.LongMath;

import java.math.RoundingMode;

public class LongRational extends Number implements Comparable {

    private static final String SEPARATOR = "/";

    protected final long numerator;
    protected final long denominator;

    protected LongRational(long numerator, long denominator) {
        Preconditions.checkArgument(denominator != 0, "trying to instantiate rational with zero denominator (" + numerator + "/" + denominator + ")");
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public static LongRational of(long numerator, long denominator) {
        return new LongRational(numerator, denominator);
    }

    public static LongRational ofInt(IntRational c) {
        // Widening from int cannot lose information, and the parts are copied unreduced.
        return new LongRational(c.numerator, c.denominator);
    }

    /**
     * Overridable factory for derived values; the constructor's zero-denominator check still
     * applies.
     */
    protected LongRational withParts(long numerator, long denominator) {
        return new LongRational(numerator, denominator);
    }

    public static LongRational parse(String string) {
        Preconditions.checkNotNull(string, "string value is null");

        // "5" parses as 5/1; "1/2/3" and "1/" fail the parts check, and "/2" fails in
        // Long.valueOf.
        if (!string.contains(SEPARATOR)) {
            return new LongRational(Long.parseLong(string), 1);
        } else {
            String[] parts = string.split(SEPARATOR);
            if (parts.length != 2) {
                throw new NumberFormatException("invalid rational " + string);
            }
            return new LongRational(Long.valueOf(parts[0]), Long.valueOf(parts[1]));
        }
    }

    public long getNumerator() {
        return numerator;
    }

    public long getDenominator() {
        return denominator;
    }

    public int getIntNumerator() {
        // The cast round-trip detects values out of int range: 3000000000 changes when cast, so
        // the check fails with IllegalStateException.
        Preconditions.checkState(numerator == (int) numerator, "overflow");
        return (int) numerator;
    }

    public int getIntDenominator() {
        Preconditions.checkState(denominator == (int) denominator, "overflow");
        return (int) denominator;
    }

    public IntRational toIntRational() {
        return IntRational.of(getIntNumerator(), getIntDenominator());
    }

    @Override
    public double doubleValue() {
        return (double) numerator / (double) denominator;
    }

    @Override
    public float floatValue() {
        return (float) doubleValue();
    }

    @Override
    public int intValue() {
        return (int)doubleValue();
    }

    @Override
    public long longValue() {
        return (long)doubleValue();
    }

    @Override
    public String toString() {
        return denominator == 1 ? String.valueOf(numerator) : String.valueOf(numerator) + SEPARATOR + String.valueOf(denominator);
    }

    @Override
    public int hashCode() {
        // Unreduced and reduced forms have the same double value, so equal rationals hash alike
        // without calling reduce().
        return Double.valueOf(doubleValue()).hashCode();
    }

    public double scale(double value) {
        return (value * numerator) / denominator;
    }

    public LongRational multiply(LongRational other) {
        return withParts(
                LongMath.checkedMultiply(numerator, other.numerator),
                LongMath.checkedMultiply(denominator, other.denominator));
    }

    public long scaleRounded(long value) {
        // Rounds half up in double arithmetic, so 3/2 scales 5 to 7.5 and returns 8.
        return DoubleMath.roundToLong(scale((double) value), RoundingMode.HALF_UP);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null)
            return false;
        // The exact class check means a subclass and a plain LongRational are never equal.
        if (getClass() != o.getClass())
            return false;

        // to be able to compare equality of rationals with different non-simplified denominators/numerators:
        // reduce first before comparing
        LongRational other = ((LongRational) o).reduce();
        LongRational mine = reduce();

        return (mine.numerator == other.numerator
                && mine.denominator == other.denominator);
    }

    public LongRational reduce() {
        // A negative gcd, for example gcd(-2, 4) = -2, leaves a negative denominator that the sign
        // step then flips.
        long gcd = MathUtil.gcd(numerator, denominator);
        long num = numerator / gcd;
        long den = denominator / gcd;

        // normalize sign -> always having positive denominators and negative or positive numerators
        if (den < 0) {
            num *= -1;
            den *= -1;
        }
        return withParts(num, den);
    }

    public LongRational invert() {
        // A zero numerator yields a zero denominator, which the constructor rejects.
        return withParts(denominator, numerator);
    }


    public int compareValue(LongRational other) {
        return Double.compare(doubleValue(), other.doubleValue());
    }

    @Override
    public int compareTo(Object o) {
        return compareValue((LongRational)o);
    }
}
