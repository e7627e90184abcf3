/*
 * Ten named motion estimation methods, with no values attached.
 */
package de.lanteno.ffmpeg;

/**
 * Motion estimation methods.
 */
public enum MotionEstimationMethod {
    ZERO,
    FULL,
    LOG,
    PHODS,
    EPZS,
    X1,
    HEX,
    UMH,
    ITER,
    TESA
}
