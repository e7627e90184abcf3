/*
 * Declares ten plain constants with no attached values; ordinals run from ZERO at 0 to TESA at 9.
 */
package de.lanteno.ffmpeg;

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
