package de.lanteno.media.codec;

import static com.google.common.base.Preconditions.checkNotNull;

/** Full or studio (limited) range sample levels for a bit depth. */
public enum ColorRange {

    /**
     * FULL_8: black 0, white 255, chroma 0..255, range 128.
     */
    FULL_8(8, true, 0),
    /**
     * FULL_10: black 0, white 1023, chroma 0..1023, range 512.
     */
    FULL_10(10, true, 2),
    /**
     * STUDIO_8: black 16, white 235, chroma 16..240, range 128.
     */
    STUDIO_8(8, false, 0),
    /**
     * STUDIO_10 shifts the 8 bit levels by 2: black 64, white 940, chroma 64..960, range 512.
     */
    STUDIO_10(10, false, 2);

    /** Number of bits per sample, e.g 8 or 10. */
    private int bits;

    // configuration
    private final int blackLevel;
    private final int whiteLevel;
    private final int chromaZero;

    // calculated info
    private final int range;
    private final int chromaMax;

    /** @param bits - number of bits per sample for this range
     * @param full - true if full range
     * @param shift - left shift applied to the 8 bit studio levels */
    ColorRange(int bits, boolean full, int shift) {
        // bits
        this.bits = bits;

        // Studio levels are the 8 bit values times 2^shift. Full range spans every code.
        this.blackLevel = full ? 0 : 16 << shift ;
        this.whiteLevel = full ?
                (1 << bits) - 1 : (219 << shift) + blackLevel ;
        this.chromaZero = full ? 0 : 16 << shift;

        this.range = 128 << shift ;
        this.chromaMax = full ?
                (1 << bits) - 1 : (224 << shift) + chromaZero;
    }

    /** Return number of bits per sample. */
    public int getBits() {
        return bits;
    }

    /** Returns the black level for this range. */
    public int getBlackLevel() {
        return blackLevel;
    }

    /** Returns the normalized black level for this range. */
    public float getBlackLevelNormalized() {
        // Divides by 2^bits, not by the highest code, so FULL_8 white normalizes to 255/256 ≈
        // 0.996.
        return (float) blackLevel / (1 << bits);
    }

    /** Returns the white level for this range. */
    public int getWhiteLevel() {
        return whiteLevel;
    }

    /** Returns the normalized white level for this range. */
    public float getWhiteLevelNormalized() {
        return (float) whiteLevel / (1 << bits);
    }

    /** Returns the lowest chroma level for this range. */
    public int getChromaZero() {
        return chromaZero;
    }

    /** Returns the normalized lowest chroma level for this range. */
    public float getChromaZeroNormalized() {
        return (float) chromaZero / (1 << bits);
    }

    /** Returns 128 shifted to the bit depth of this range. */
    public int getRange() {
        return range;
    }

    /** Returns the normalized value of {@link #getRange()}. */
    public float getRangeNormalized() {
        // This is 0.5 at both depths: 128/256 and 512/1024.
        return (float) range / (1 << bits);
    }

    /** Returns the maximum value the Cr,Cb can adopt for this range. */
    public int getChromaMax() {
        return chromaMax;
    }

    /** Returns the normalized maximum value the Cr,Cb can adopt for this range. */
    public float getChromaMaxNormalized() {
        return (float) chromaMax / (1 << bits);
    }

    /** Returns the colour range for the specified pixel-format. */
    public static ColorRange of(PixelFormat format, ColorRange3 range) {
        checkNotNull(format);
        checkNotNull(range);

        boolean bits10 = false;
        // Only 8 and 10 bit formats are supported. Others throw.
        switch (format.getBitsPerSample()) {
            case 8:
                break;
            case 10:
                bits10 = true;
                break;
            default:
                throw new IllegalArgumentException("Unsupported Pixelformat: " + format);
        }

        // Only JPEG means full range. Every other value is treated as studio.
        boolean full = range == ColorRange3.JPEG;

        if (bits10) {
            return full ? FULL_10 : STUDIO_10;
        }

        return full ? FULL_8 : STUDIO_8;
    }

}
