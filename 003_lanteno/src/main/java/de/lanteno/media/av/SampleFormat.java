/*
 * Describes audio sample formats by bit width, planar or interleaved layout, and integer or
 * floating point type, and picks the closest supported format for a conversion. Declaration order
 * is the precision ladder: getNextLarger and getNextSmaller step one ordinal at a time and stop
 * where planarity changes. bestMatch combines these steps with the packed and planar mappings in
 * toPacked and toPlanar.
 */
package de.lanteno.media.av;

import java.util.List;

public enum SampleFormat {
    // Order numbers are important here, we implement up/down logic by ordinal
    UNSIGNED_8_BIT(8, false, true),
    SIGNED_16_BIT(16, false, true),
    SIGNED_24_BIT(24, false, true),
    SIGNED_32_BIT(32, false, true),
    FLOAT(32, false, false),
    DOUBLE(64, false, false),

    UNSIGNED_8_BIT_P(8, true, true),
    SIGNED_16_BIT_P(16, true, true),
    /**
     * Directly follows SIGNED_16_BIT_P, as no planar 24-bit format exists, so the planar ladder
     * jumps from 16 to 32 bits.
     */
    SIGNED_32_BIT_P(32, true, true),
    FLOAT_P(32, true, false),
    DOUBLE_P(64, true, false)
    ;

    private final int bitsPerSample;
    private final boolean planar;
    private final boolean integer;

    SampleFormat(int bitsPerSample, boolean planar, boolean integer) {
        this.bitsPerSample = bitsPerSample;
        this.planar = planar;
        this.integer = integer;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public boolean isPlanar() {
        return planar;
    }

    public boolean isInteger() {
        return integer;
    }

    public static SampleFormat toPacked(SampleFormat sampleFormat) {
        // Packed input is returned unchanged; every planar constant has a case below, so planar
        // input never reaches the default branch.
        if (!sampleFormat.isPlanar()) {
            return sampleFormat;
        }

        switch (sampleFormat) {
            case UNSIGNED_8_BIT_P: return UNSIGNED_8_BIT;
            case SIGNED_16_BIT_P: return SIGNED_16_BIT;
            case SIGNED_32_BIT_P: return SIGNED_32_BIT;
            case FLOAT_P: return FLOAT;
            case DOUBLE_P: return DOUBLE;
            default: throw new IllegalArgumentException("unsupported sample format " + sampleFormat);
        }
    }

    public static SampleFormat toPlanar(SampleFormat sampleFormat) {
        // Planar input is returned unchanged; SIGNED_24_BIT has no case and falls to the default
        // branch, throwing IllegalArgumentException.
        if (sampleFormat.isPlanar()) {
            return sampleFormat;
        }

        switch (sampleFormat) {
            case UNSIGNED_8_BIT: return UNSIGNED_8_BIT_P;
            case SIGNED_16_BIT: return SIGNED_16_BIT_P;
            case SIGNED_32_BIT: return SIGNED_32_BIT_P;
            case FLOAT: return FLOAT_P;
            case DOUBLE: return DOUBLE_P;
            default: throw new IllegalArgumentException("unsupported sample format " + sampleFormat);
        }
    }

    /**
     * Tries, in order, the same layout upward, the other layout upward, the same layout downward
     * and the other layout downward, so any format at or above this one on either ladder wins over
     * a smaller one. Example: FLOAT with supported [SIGNED_16_BIT, FLOAT_P] climbs FLOAT and
     * DOUBLE and stops, then switches to FLOAT_P and finds it, never reaching SIGNED_16_BIT.
     * Returns null when no step matches.
     */
    public SampleFormat bestMatch(List<SampleFormat> supportedTypes) {
        SampleFormat candidate = searchUp(this, supportedTypes);
        if (candidate == null) candidate = searchUp(isPlanar() ? toPacked(this) : toPlanar(this), supportedTypes);
        if (candidate == null) candidate = searchDown(this, supportedTypes);
        if (candidate == null) candidate = searchDown(isPlanar() ? toPacked(this) : toPlanar(this), supportedTypes);
        return candidate;
    }

    private static SampleFormat searchUp(SampleFormat sampleFormat, List<SampleFormat> supportedTypes) {
        if (supportedTypes.contains(sampleFormat)) {
            return sampleFormat;
        }
        
        SampleFormat current = sampleFormat;
        // Steps one ordinal up per pass and ends when getNextLarger returns null at the top of the
        // same-layout ladder.
        do {
            current = current.getNextLarger();
            if (current != null && supportedTypes.contains(current)) {
                return current;
            }
        } while (current != null);
        
        return null;
    }

    private static SampleFormat searchDown(SampleFormat sampleFormat, List<SampleFormat> supportedTypes) {
        if (supportedTypes.contains(sampleFormat)) {
            return sampleFormat;
        }
        
        SampleFormat current = sampleFormat;
        do {
            current = current.getNextSmaller();
            if (current != null && supportedTypes.contains(current)) {
                return current;
            }
        } while (current != null);
        
        return null;
    }

    public SampleFormat getNextLarger() {
        int currentId = ordinal();
        for (SampleFormat format : values()) {
            // Requiring equal planarity means DOUBLE, whose ordinal neighbour is UNSIGNED_8_BIT_P,
            // has no larger format and returns null.
            if (format.ordinal() == currentId+1 && this.isPlanar() == format.isPlanar()) {
                return format;
            }
        }
        return null;
    }
    
    public SampleFormat getNextSmaller() {
        int currentId = ordinal();
        for (SampleFormat format : values()) {
            // Likewise UNSIGNED_8_BIT_P stops here because its lower neighbour DOUBLE is packed,
            // and UNSIGNED_8_BIT at ordinal 0 has no lower neighbour at all.
            if (format.ordinal() == currentId-1 && this.isPlanar() == format.isPlanar()) {
                return format;
            }
        }
        return null;
    }
}
