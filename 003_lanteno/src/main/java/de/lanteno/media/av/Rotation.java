/*
 * Each rotation carries a fixed angle in degrees; AUTOMATIC reports 0 like KEEP_ORIENTATION, and
 * getRadians converts with Math.toRadians.
 */
package de.lanteno.media.av;

public enum Rotation {
    KEEP_ORIENTATION(0.0F),
    ROTATE_90(90.0F),
    ROTATE_180(180.0F),
    ROTATE_270(270.0F),
    AUTOMATIC(0.0F);

    private final float degrees;

    Rotation(float degreesIn) {
        degrees = degreesIn;
    }

    public float getDegrees() {
        return degrees;
    }

    public double getRadians() {
        final double rad = Math.toRadians(degrees);
        return rad;
    }
}
