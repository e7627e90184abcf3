/*
 * Four RGB value ranges whose bounds the constructor derives from bit depth, full flag and a
 * shift: full ranges span 0 to 2^bits-1, studio ranges 16<<shift to that plus 219<<shift, e.g.
 * STUDIO_10 gives 64..940 and STUDIO_8 16..235.
 */
package de.lanteno.media.codec;

public enum ColorRange2 {

    //          bits, full, shift
    FULL_8      ( 8  , true, 0 ),
    FULL_10     ( 10 , true, 0 ),
    STUDIO_8    ( 8  , false, 0 ),
    STUDIO_10   ( 10 , false, 2 );

    ColorRange2(int bitDepth, boolean full, int bitDepthPower) {
        this.bitDepth = bitDepth;
        this.minValue = full ? 0 : 16<<bitDepthPower;
        this.maxValue = full ? (1<<bitDepth)-1 : minValue + (219 << bitDepthPower);
    }

    private final int bitDepth;
    private final int minValue;
    private final int maxValue;

    public int getBitDepth() {
        return bitDepth;
    }

    /**
     *
     * @return the min value of 0..255 (8bit) or 0..1023 (10bit).
     */
    public int getMinValue() {
        return minValue;
    }

    public float getMinValueNormalized() {
        // Divides by 2^bits, not by the maximum code, so FULL_8 normalizes 255 to about 0.996.
        return minValue/(float)(1<<bitDepth);
    }

    /**
     *
     * @return the max value of 0..255 (8bit) or 0..1023 (10bit).
     */
    public int getMaxValue() {
        return maxValue;
    }

    public float getMaxValueNormalized() {
        return maxValue/(float)(1<<bitDepth);
    }

    public static ColorRange2 fromRange(ColorRange colorRange) {
        // Maps same-named ColorRange constants; a null argument throws NullPointerException at the
        // switch.
        switch (colorRange) {
            case FULL_8:
                return FULL_8;
            case FULL_10:
                return FULL_10;
            case STUDIO_8:
                return STUDIO_8;
            case STUDIO_10:
                return STUDIO_10;
        }
        throw new IllegalArgumentException("Unknown range: " + colorRange);
    }
}
