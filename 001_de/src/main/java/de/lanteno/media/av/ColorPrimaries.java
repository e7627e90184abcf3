/*
 * Names five fixed sets of red, green, blue and white-point chromaticities. Four of them share the
 * D65 white point object, and BT470M alone uses ILLUMINANT_C. ColorMatrix.toPrimaries selects
 * among these values, and orDefault substitutes BT_709 for null.
 */
package de.lanteno.media.av;

public enum ColorPrimaries
{
    BT_709(new Chromaticity(0.64f, 0.33f), new Chromaticity(0.30f, 0.60f), new Chromaticity(0.15f, 0.06f), Chromaticity.D65),
    BT470BG(new Chromaticity(0.64f, 0.33f), new Chromaticity(0.29f, 0.60f), new Chromaticity(0.15f, 0.06f), Chromaticity.D65),
    BT470M(new Chromaticity(0.67f, 0.33f), new Chromaticity(0.21f, 0.71f), new Chromaticity(0.14f, 0.08f), Chromaticity.ILLUMINANT_C),
    SMPTE170M(new Chromaticity(0.63f, 0.34f), new Chromaticity(0.31f, 0.595f), new Chromaticity(0.155f, 0.07f), Chromaticity.D65),
    BT2020(new Chromaticity(0.708f, 0.292f), new Chromaticity(0.17f, 0.797f), new Chromaticity(0.131f, 0.046f), Chromaticity.D65);

    private final Chromaticity red;
    private final Chromaticity green;
    private final Chromaticity blue;
    private final Chromaticity whitePoint;

    /**
     * Chromaticity has only final fields and getters, so one instance can back several constants.
     * Its package-private constructor limits new points to this package.
     */
    private ColorPrimaries(Chromaticity red, Chromaticity green, Chromaticity blue, Chromaticity whitePoint)
    {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.whitePoint = whitePoint;
    }
    
    public Chromaticity getRed()
    {
        return red;
    }

    public Chromaticity getGreen()
    {
        return green;
    }

    public Chromaticity getBlue()
    {
        return blue;
    }
    
    public Chromaticity getWhitePoint()
    {
        return whitePoint;
    }

    public static ColorPrimaries orDefault(ColorPrimaries colorPrimaries)
    {
        return colorPrimaries != null ? colorPrimaries : BT_709;
    }
}
