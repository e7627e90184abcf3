/*
 * Static helpers for gcd, lcm, tolerance checks, decimal rounding, clamping and choosing the
 * larger or smaller IntRational.
 */
package de.lanteno.math;

import com.google.common.math.LongMath;

public final class MathUtil {

    private MathUtil() {
    }

    /**
     * Euclid's algorithm with %; the result's sign follows the inputs, as gcd(-2, 4) = -2 shows.
     */
    public static long gcd(long l, long l1) {
        if (l1 == 0) {
            return l;
        }
        return gcd(l1, l % l1);
    }

    public static long lcm(long l, long l1) {
        // checkedMultiply throws ArithmeticException if the product overflows.
        return Math.abs(LongMath.checkedMultiply(l, l1)) / gcd(l, l1);
    }

    public static boolean withinTolerance(double a, double b, double tolerance) {
        return Math.abs(a - b) <= tolerance;
    }
    public static boolean withinToleranceLong(long a, long b, long tolerance) {
        return Math.abs(a - b) <= tolerance;
    }

    public static double roundTo(double value, int decimalPlaces) {
        double scale = Math.pow(10.0, decimalPlaces);
        // roundTo(1.236, 2) scales to 123.6, rounds to 124 and returns 1.24.
        return Math.round(value * scale) / scale;
    }

    public static IntRational max(IntRational a, IntRational b) {
        // On a tie max returns a and min returns b.
        return a.doubleValue() >= b.doubleValue() ? a : b;
    }

    public static IntRational min(IntRational a, IntRational b) {
        return a.doubleValue() >= b.doubleValue() ? b : a;
    }

    public static int clamp(int value, int min, int max) {
        return (value > max ? max : (value < min ? min : value));
    }

    public static void clampAll(int[] vec, int min, int max) {
        for (int i = 0 ; i < vec.length ; i++) {
            vec[i] = clamp(vec[i], min, max);
        }
    }
}
