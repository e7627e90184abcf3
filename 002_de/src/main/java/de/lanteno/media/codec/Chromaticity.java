/*
 * Immutable CIE xy chromaticity pair; the package-private constructor keeps creation inside this
 * package, and both ColorPrimaries constants share D65.
 */
package de.lanteno.media.codec;

public final class Chromaticity {

    static final Chromaticity D65 = new Chromaticity(0.3127f, 0.3290f);

    private final float x;
    private final float y;

    Chromaticity(final float x, final float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
