/*
 * orDefault maps null to MPEG and returns any other value unchanged.
 */
package de.lanteno.media.av;

public enum ColorRange2 {
    MPEG, JPEG;

    public static ColorRange2 orDefault(ColorRange2 colorRange)
    {
        return (colorRange != null) ? colorRange : MPEG;
    }
}
