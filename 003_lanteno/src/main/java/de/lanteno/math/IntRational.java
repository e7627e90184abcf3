/*
 * Immutable fraction of two ints with a nonzero denominator, kept as given rather than reduced.
 * equals() reduces both sides, while ordering and hashing go through the double value, so 2/4 and
 * 1/2 are equal, hash alike and compare as 0. reduce() divides by MathUtil.gcd and makes the
 * denominator positive. Results of multiply() and invert() are not reduced, and multiply() throws
 * ArithmeticException on int overflow.
 */
package de.lanteno.math;

import com.google.common.base.Preconditions;
import com.google.common.math.DoubleMath;

import java.math.RoundingMode;

public class IntRational extends Number implements Comparable {

    private static final String SEPARATOR = "/";

    protected final int numerator;
    protected final int denominator;

    /**
     * When preset is true the pair is reduced first, so 2/-4 is stored as -1/2. The zero check
     * runs before that, so reduce never divides by a zero gcd. Both factories pass false.
     */
    protected IntRational(int numerator, int denominator, boolean preset) {
        Preconditions.checkArgument(denominator != 0, "trying to instantiate rational with zero denominator (" + numerator + "/" + denominator + ")");
        if (preset) {
            IntRational presetRational = new IntRational(numerator, denominator, false).reduce();
            numerator = presetRational.numerator;
            denominator = presetRational.denominator;
        }
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public static IntRational approximate(float value) {
        return approximateWithTolerance(value, 0.000001d);
    }

    /**
     * Approximates the value by a continued fraction expansion.
     *
     * @param tolerance the maximum relative error of the result, at least 0.000001
     */
    public static IntRational approximateWithTolerance(float value, double tolerance) {
        Preconditions.checkArgument(tolerance >= 0.000001d);
        // n0/d0 hold the current convergent and n1/d1 the previous one; starting from 1/0 and 0/1
        // makes the first step yield floor/1.
        double n0 = 1, n1 = 0;
        double d0 = 0, d1 = 1;

        double val = value;
        // Example for 0.75: floor 0 gives 0/1, val becomes about 1.33; floor 1 gives 1/1, val
        // about 3; floor 3 gives 3/4, and the loop stops. For 0 the first convergent 0/1 already
        // meets the bound.
        do {
            double floor = DoubleMath.roundToInt(val, RoundingMode.DOWN);
            double prevN = n0;
            n0 = (int) (floor * n0 + n1);
            n1 = prevN;
            double prevD = d0;
            d0 = (int) (floor * d0 + d1);
            d1 = prevD;
            val = 1d / (val - floor);
        } while (Math.abs(value - n0 / d0) > Math.abs(value) * tolerance);

        return IntRational.of((int)n0, (int)d0);
    }

    public static IntRational of(int numerator, int denominator) {
        return new IntRational(numerator, denominator, false);
    }

    /**
     * "5" parses as 5/1; "1/2/3" and "1/" fail the parts check, and "/2" fails in Integer.valueOf.
     */
    public static IntRational parse(String string) {
        if (string == null) {
            throw new NumberFormatException("null");
        }
        if (!string.contains(SEPARATOR)) {
            return new IntRational(Integer.parseInt(string), 1, false);
        } else {
            String[] parts = string.split(SEPARATOR);
            if (parts.length != 2) {
                throw new NumberFormatException("invalid rational " + string);
            }
            return new IntRational(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]), false);
        }
    }

    public int getNumerator() {
        return numerator;
    }

    public int getDenominator() {
        return denominator;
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
        // Truncates toward zero through the double value, so -7/2 gives -3.
        return (int)doubleValue();
    }

    @Override
    public long longValue() {
        return (long)doubleValue();
    }

    @Override
    public String toString() {
        // Unreduced parts are printed as stored, so 2/4 stays "2/4", and parse() reads the result
        // back.
        return denominator == 1 ? String.valueOf(numerator) : String.valueOf(numerator) + SEPARATOR + String.valueOf(denominator);
    }

    @Override
    public int hashCode() {
        // Reducing does not change the double value, so equal rationals such as 2/4 and 1/2 get
        // the same hash.
        return Double.valueOf(reduce().doubleValue()).hashCode();
    }

    public double scale(double value) {
        return (value * numerator) / denominator;
    }

    public IntRational multiply(IntRational other) {
        return new IntRational(Math.multiplyExact(numerator, other.numerator), Math.multiplyExact(denominator, other.denominator), false);
    }

    public long scaleLong(long value) {
        // Integer division truncates, so 1/2 scales 7 to 3.
        return (value * numerator) / denominator;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null)
            return false;
        // The exact class check means a subclass instance is never equal to a plain IntRational.
        if (getClass() != o.getClass())
            return false;

        // to be able to compare equality of rationals with different non-simplified denominators/numerators:
        // reduce first before comparing
        IntRational other = ((IntRational) o).reduce();
        IntRational mine = reduce();

        return (mine.numerator == other.numerator
                && mine.denominator == other.denominator);
    }

    public IntRational reduce() {
        // The gcd can be negative: gcd(-2, 4) is -2, which gives 1/-2, and the sign step turns it
        // into -1/2. Because the denominator is nonzero, the gcd is never zero.
        int gcd = (int) MathUtil.gcd(numerator, denominator);
        int num = numerator / gcd;
        int den = denominator / gcd;

        // normalize sign -> always having positive denominators and negative or positive numerators
        if (den < 0) {
            num *= -1;
            den *= -1;
        }
        return new IntRational(num, den, false);
    }

    public IntRational invert() {
        // A zero numerator yields a zero denominator, which the constructor rejects.
        return new IntRational(denominator, numerator, false);
    }


    public int compareValue(IntRational other) {
        // Ordering goes through doubles, so very close values may compare as equal.
        return Double.compare(doubleValue(), other.doubleValue());
    }

    @Override
    public int compareTo(Object o) {
        return compareValue((IntRational)o);
    }

}
