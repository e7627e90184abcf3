/*
 * Enumerates ten motion-estimation method names, as plain constants without values.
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
