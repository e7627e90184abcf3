package de.lanteno.swing.async;

import java.awt.Color;

/**
 * Color helpers.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** @return the color with the given opacity (0 transparent … 1 opaque) */
    public static Color withAlpha(Color color, float alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.round(Math.max(0f, Math.min(1f, alpha)) * 255));
    }
}
