/*
 * Immutable x/y chromaticity pair. Its constructor and both shared constants are package-private,
 * so only this package defines points.
 */
package de.lanteno.media.av;

public final class Chromaticity
{
    static final Chromaticity D65 = new Chromaticity(31270 / 100000f, 32900 / 100000f);
    static final Chromaticity ILLUMINANT_C = new Chromaticity(31006 / 100000f, 31616 / 100000f);

    private final float x;
    private final float y;

    Chromaticity(float x, float y)
    {
        this.x = x;
        this.y = y;
    }
    
    public float getX()
    {
        return x;
    }
    
    public float getY()
    {
        return y;
    }
}
