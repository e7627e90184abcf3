/*
 * Two-value color range whose orDefault turns null into MPEG.
 */
package de.lanteno.media.av;

public enum ColorRange {

    MPEG, JPEG;

    public static ColorRange orDefault(ColorRange range) {
        return range == null? MPEG : range;
    }
}
