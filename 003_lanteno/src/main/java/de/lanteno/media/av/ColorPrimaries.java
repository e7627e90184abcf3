/*
 * Lists, for each named set of color primaries, the CIE xy chromaticity of the red, green and blue
 * primaries and of the white point, stored as Chromaticity pairs. orDefault replaces null with
 * BT_709, and ColorMatrix.getPrimaries maps several matrices onto these constants.
 */
package de.lanteno.media.av;

public enum ColorPrimaries {

    BT_709(new Chromaticity(0.640f, 0.330f), new Chromaticity(0.300f, 0.600f), new Chromaticity(0.150f, 0.060f), Chromaticity.D65),
    BT470BG(new Chromaticity(0.640f, 0.330f), new Chromaticity(0.290f, 0.600f), new Chromaticity(0.150f, 0.060f), Chromaticity.D65),
    /**
     * This is the only entry whose white point is Chromaticity.C; every other entry uses D65.
     */
    BT470M(new Chromaticity(0.670f, 0.330f), new Chromaticity(0.210f, 0.710f), new Chromaticity(0.140f, 0.080f), Chromaticity.C),
    SMPTE170M(new Chromaticity(0.630f, 0.340f), new Chromaticity(0.310f, 0.595f), new Chromaticity(0.155f, 0.070f), Chromaticity.D65),
    BT2020(new Chromaticity(0.708f, 0.292f), new Chromaticity(0.170f, 0.797f), new Chromaticity(0.131f, 0.046f), Chromaticity.D65);

    private final Chromaticity red, green, blue, white;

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

    public static ColorPrimaries orDefault(ColorPrimaries p) {
        return p != null ? p : BT_709;
    }

    public static final class Chromaticity {

        /**
         * Shared white points, package-private so only this package refers to them; every entry
         * using one of them holds the same instance.
         */
        static final Chromaticity D65 = new Chromaticity(0.3127f, 0.3290f);
        static final Chromaticity C = new Chromaticity(0.31006f, 0.31616f);

        private final float chromaX;
        private final float chromaY;

        Chromaticity(float chromaX, float chromaY) {
            this.chromaX = chromaX;
            this.chromaY = chromaY;
        }

        public float getChromaX() {
            return chromaX;
        }

        public float getChromaY() {
            return chromaY;
        }
    }
}
