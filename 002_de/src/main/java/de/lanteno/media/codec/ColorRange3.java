/*
 * Two color-range choices, and orDefault maps null to MPEG.
 */
package de.lanteno.media.codec;

public enum ColorRange3 {
    MPEG,
    JPEG;

    public static ColorRange3 orDefault(ColorRange3 range) {
        return range == null ? MPEG : range;
    }
}
