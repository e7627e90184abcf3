/*
 * Easing curves as Function<Double, Double> values that map progress t, normally from 0 to 1, to
 * eased progress. Ease-in curves are defined directly, mostly as powers through the power helper.
 * easeOutTransform and easeInOutTransform then build the ease-out and ease-in-out variant of each
 * ease-in curve, so the three families stay consistent. Animator uses easeOutCubic by default.
 */
package de.lanteno.swing.animation;

import java.util.function.BiFunction;
import java.util.function.Function;

public final class Easing {

    /**
     * The exponent is p + 2, so p = 0 gives t² (quad) and p = 4 gives t⁶ (sextic).
     */
    private static BiFunction<Double, Double, Double> power = (t, p) -> Math.pow(t, p + 2);
    /**
     * Mirrors a curve as 1 - f(1 - t); for easeInQuad at t = 0.5 this gives 1 - 0.25 = 0.75.
     */
    private static Function<Function<Double, Double>, Function<Double, Double>> easeOutTransform = fn -> (t -> 1 - fn.apply(1 - t));
    /**
     * The first half runs the curve at double speed scaled into 0..0.5, and the second half runs
     * its mirror scaled into 0.5..1. For quad, t = 0.25 gives 0.25 / 2 = 0.125 and t = 0.75 gives
     * 1 - 0.125 = 0.875.
     */
    private static Function<Function<Double, Double>, Function<Double, Double>> easeInOutTransform = fn -> (t -> t < 0.5 ?  fn.apply(t * 2) / 2 : 1 - fn.apply(t * -2 + 2) / 2);

    public static Function<Double, Double> easeInQuad = (t -> power.apply(t, 0d));
    public static Function<Double, Double> easeInCubic = (t -> power.apply(t, 1d));
    public static Function<Double, Double> easeInQuart = (t -> power.apply(t, 2d));
    public static Function<Double, Double> easeInQuint = (t -> power.apply(t, 3d));
    public static Function<Double, Double> easeInSextic = (t -> power.apply(t, 4d));
    public static Function<Double, Double> easeInSine = (t -> 1 - Math.cos(t * Math.PI / 2));
    public static Function<Double, Double> easeInCirc = (t -> 1 - Math.sqrt(1 - t * t));
    /**
     * The endpoints 0 and 1 are returned unchanged, so the curve starts and ends exactly on 0 and
     * 1.
     */
    public static Function<Double, Double> easeInElastic = t -> (t != 0.0 && t != 1.0) ? - Math.pow(2, 8 * (t - 1)) * Math.sin((80 * (t - 1) - 7.5) * Math.PI / 15) : t;
    /**
     * At t = 0.5 this gives 0.25 * (3 - 1) = 0.5.
     */
    public static Function<Double, Double> smoothStep = (t -> (t * t * (3 - 2 * t)));
    public static Function<Double, Double> easeInBounce = (t -> {
        // The loop lowers i from 3 until t is at least (2^i - 1) / 11, leaving pow = 2^i; for t in
        // 0..1 it stops with i between 0 and 3.
        int i = 4;
        double pow;
        // find the bounce segment the value falls into
        do {
            i--;
        } while (t < ((pow = Math.pow(2, i)) - 1) / 11d);
        // At t = 1 the loop stops at i = 3 with pow = 8, giving 1 - 7.5625 * (22/22 - 1)² = 1. At
        // t = 0 it stops at i = 0 with pow = 1, giving 1/64 - 7.5625 * (1/22)² = 0.
        return 1 / Math.pow(4, 3 - i) - 7.5625 * Math.pow((3 * pow - 2) / 22d - t, 2);
    });

    public static Function<Double, Double> easeOutQuad = easeOutTransform.apply(easeInQuad);
    public static Function<Double, Double> easeOutCubic = easeOutTransform.apply(easeInCubic);
    public static Function<Double, Double> easeOutQuart = easeOutTransform.apply(easeInQuart);
    public static Function<Double, Double> easeOutQuint = easeOutTransform.apply(easeInQuint);
    public static Function<Double, Double> easeOutSextic = easeOutTransform.apply(easeInSextic);
    public static Function<Double, Double> easeOutSine = easeOutTransform.apply(easeInSine);
    public static Function<Double, Double> easeOutCirc = easeOutTransform.apply(easeInCirc);
    public static Function<Double, Double> easeOutElastic = easeOutTransform.apply(easeInElastic);
    public static Function<Double, Double> easeOutSmoothStep = easeOutTransform.apply(smoothStep);
    public static Function<Double, Double> easeOutBounceIn = easeOutTransform.apply(easeInBounce);

    public static Function<Double, Double> easeInOutQuad = easeInOutTransform.apply(easeInQuad);
    public static Function<Double, Double> easeInOutCubic = easeInOutTransform.apply(easeInCubic);
    public static Function<Double, Double> easeInOutQuart = easeInOutTransform.apply(easeInQuart);
    public static Function<Double, Double> easeInOutQuint = easeInOutTransform.apply(easeInQuint);
    public static Function<Double, Double> easeInOutSextic = easeInOutTransform.apply(easeInSextic);
    public static Function<Double, Double> easeInOutSine = easeInOutTransform.apply(easeInSine);
    public static Function<Double, Double> easeInOutCirc = easeInOutTransform.apply(easeInCirc);
    public static Function<Double, Double> easeInOutElastic = easeInOutTransform.apply(easeInElastic);
    public static Function<Double, Double> easeInOutSmoothStep = easeInOutTransform.apply(smoothStep);
    public static Function<Double, Double> easeInOutBounce = easeInOutTransform.apply(easeInBounce);
}
