/*
 * Pairs each primaries set with the CIE xy chromaticities of its red, green and blue primaries and
 * its white point; both constants share the Chromaticity.D65 instance as white.
 */
package de.lanteno.media.codec;

public enum ColorPrimaries {

    BT_709(new Chromaticity(0.640f, 0.330f), new Chromaticity(0.300f, 0.600f), new Chromaticity(0.150f, 0.060f), Chromaticity.D65),
    SMPTE170M(new Chromaticity(0.630f, 0.340f), new Chromaticity(0.310f, 0.595f), new Chromaticity(0.155f, 0.070f), Chromaticity.D65),;

    private final Chromaticity red;
    private final Chromaticity green;
    private final Chromaticity blue;
    private final Chromaticity white;

    ColorPrimaries(Chromaticity red, Chromaticity green, Chromaticity blue, Chromaticity white) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.white = white;
    }

    public Chromaticity getRed() {
        return red;
    }

    public Chromaticity getGreen() {
        return green;
    }

    public Chromaticity getBlue() {
        return blue;
    }

    public Chromaticity getWhite() {
        return white;
    }

    /**
     * A null argument maps to BT_709, the same constant name that ColorMatrix.orDefault falls back
     * to, so unset primaries and an unset matrix default alike.
     */
    public static ColorPrimaries orDefault(ColorPrimaries primaries) {
        return primaries != null ? primaries : BT_709;
    }
}
