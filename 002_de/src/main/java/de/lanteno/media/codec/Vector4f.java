/*
 * Wraps four floats, stored in argument order in a private fixed-size array at construction.
 */
package de.lanteno.media.codec;

public final class Vector4f {

    private final float[] values = new float[4];

    public Vector4f(float v0, float v1, float v2, float v3) {
        this.values[0] = v0;
        this.values[1] = v1;
        this.values[2] = v2;
        this.values[3] = v3;
    }
}
