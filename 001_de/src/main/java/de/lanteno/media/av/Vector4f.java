/*
 * Stores x, y, z and w, in that order, in a private four-float array filled at construction.
 */
package de.lanteno.media.av;

public final class Vector4f
{

    private final float[] values = new float[4];

    public Vector4f(float x, float y, float z, float w)
    {
        this.values[0] = x;
        this.values[1] = y;
        this.values[2] = z;
        this.values[3] = w;
    }

}
