package de.lanteno.media.av.filter;

/**
 * Color channels a histogram can be computed for: luma (Y) and red, green and blue.
 */
public enum Channel {

    /**
     * The ordinal indexes per-channel arrays in Histogram, so order matters.
     */
    Y, R, G, B

}
