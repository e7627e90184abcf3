package de.lanteno.swing.plaf.dark.button;

import de.lanteno.swing.ThemeConstants;

import java.awt.Color;

/**
 * Label and colour array for each button gradient. The fields are package-private and read
 * directly by ButtonPaintDescriptors.
 */
public enum ButtonPaintDescriptors$GradientState {
    NORMAL("button.normal", ThemeConstants.GRADIENT_DARK),
    ARMED("button.armed", ThemeConstants.GRADIENT_BLUE_2),
    SELECTED("button.selected", ThemeConstants.GRADIENT_BLUE),
    DISABLED("button.disabled", ThemeConstants.GRADIENT_MID);

    final String label;
    final Color[] colors;

    ButtonPaintDescriptors$GradientState(String label, Color[] colors) {
        this.label = label;
        this.colors = colors;
    }
}
