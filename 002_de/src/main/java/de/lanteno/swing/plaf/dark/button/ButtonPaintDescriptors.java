/*
 * Builds ButtonStyle objects that map button states to LayeredPaint stacks of six PaintSpec
 * entries. Each entry holds a function from bounds to Paint, an alpha value, or both. A style
 * starts from one default stack and gets per-state stacks added through chained withPainter calls.
 * The vertical gradient helpers are public and are also used by the table header and text field
 * painters.
 */
package de.lanteno.swing.plaf.dark.button;

import com.bric.plaf.PlafPaintUtils;

import de.lanteno.swing.Theme;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.button.ButtonState;
import de.lanteno.swing.button.ButtonStyle;
import de.lanteno.swing.button.LayeredPaint;
import de.lanteno.swing.button.PaintSpec;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.util.function.Function;

public final class ButtonPaintDescriptors {
    /**
     * Two stops at the start and end of the gradient span, passed to every gradient built here.
     */
    private static float[] gradientFractions = new float[]{0.0f, 1.0f};

    /**
     * Only bounds.y and bounds.height are read, so rectangles with the same y and height give the
     * same gradient whatever their x or width. For example, bounds (0, 10, 80, 20) spreads the
     * state's colours over y 10 to 30.
     */
    public static final Paint verticalGradient(GradientState gradientState, Rectangle bounds) {
        return PlafPaintUtils.getVerticalGradient(gradientState.label, bounds.height, bounds.y, gradientFractions, gradientState.colors);
    }

    /**
     * Defers gradient creation until a PaintSpec is given the bounds being painted, so the
     * gradient always matches the current height.
     */
    public static Function<Rectangle, Paint> verticalGradientFunction(GradientState gradientState) {
        return (bounds) -> verticalGradient(gradientState, bounds);
    }

    /**
     * All four stacks share the same focus, rollover, selected and text specs, and differ only in
     * the first slot. The exception is the disabled stack, which also swaps the second, third,
     * fifth and sixth slots for dimmer variants.
     */
    public static ButtonStyle defaultPaintDescriptors() {
        PaintSpec normalFill = new PaintSpec(verticalGradientFunction(GradientState.NORMAL));
        PaintSpec focusOuter = new PaintSpec((bounds) -> ThemeConstants.HIGHLIGHT_SOFT);
        PaintSpec focusInner = new PaintSpec((bounds) -> Theme.FOCUS_INNER_COLOR);
        PaintSpec rolloverFill = new PaintSpec((bounds) -> ThemeConstants.SLATE_BLUE_ALT);
        // Built with neither a paint function nor an alpha.
        PaintSpec selectedFill = new PaintSpec();
        PaintSpec normalText = new PaintSpec((bounds) -> ThemeConstants.LIGHT_GRAY);
        PaintSpec armedFill = new PaintSpec(verticalGradientFunction(GradientState.ARMED));
        PaintSpec selectedArmedFill = new PaintSpec(verticalGradientFunction(GradientState.SELECTED));
        PaintSpec disabledFill = new PaintSpec(verticalGradientFunction(GradientState.DISABLED));
        PaintSpec disabledRing = new PaintSpec((bounds) -> ThemeConstants.HIGHLIGHT_FAINT);
        PaintSpec disabledText = new PaintSpec((bounds) -> ThemeConstants.LIGHT_GRAY_DIM);
        PaintSpec disabledAlpha = new PaintSpec(0.5f);
        // Same colour as the enabled inner focus ring, but carries alpha 0.5.
        PaintSpec disabledInner = new PaintSpec((bounds) -> Theme.FOCUS_INNER_COLOR, 0.5f);
        LayeredPaint defaultLayers = new LayeredPaint(normalFill, focusOuter, focusInner, rolloverFill, selectedFill, normalText);
        LayeredPaint armedLayers = new LayeredPaint(armedFill, focusOuter, focusInner, rolloverFill, selectedFill, normalText);
        LayeredPaint selectedLayers = new LayeredPaint(selectedArmedFill, focusOuter, focusInner, rolloverFill, selectedFill, normalText);
        LayeredPaint disabledLayers = new LayeredPaint(disabledFill, disabledRing, disabledInner, rolloverFill, disabledAlpha, disabledText);
        // ARMED, DISABLED and SELECTED get their own stacks. Any other state is left to whatever
        // ButtonStyle does with the default stack.
        return new ButtonStyle(defaultLayers)
            .withPainter(ButtonState.ARMED, armedLayers)
            .withPainter(ButtonState.DISABLED, disabledLayers)
            .withPainter(ButtonState.SELECTED, selectedLayers);
    }

    /**
     * The first three slots of every stack are null, so these stacks supply only the rollover
     * fill, an alpha and the text spec. With the flag false, alpha runs 0.5 normal, 0.6 rollover,
     * 1.0 armed and selected, 0.3 disabled. With it true, it runs 1.0 normal and rollover, 0.7
     * armed and selected, 0.3 disabled. In every case the text alpha equals the fifth-slot alpha.
     */
    public static ButtonStyle toggledPaintDescriptors(boolean joinedToDropdown) {
        PaintSpec normalAlpha = joinedToDropdown ? new PaintSpec(1.0f) : new PaintSpec(0.5f);
        PaintSpec normalText = joinedToDropdown ? new PaintSpec((bounds) -> ThemeConstants.LIGHT_GRAY, 1.0f) : new PaintSpec((bounds) -> ThemeConstants.LIGHT_GRAY, 0.5f);
        PaintSpec rolloverFill = new PaintSpec((bounds) -> ThemeConstants.SLATE_BLUE_ALT);
        PaintSpec rolloverAlpha = joinedToDropdown ? new PaintSpec(1.0f) : new PaintSpec(0.6f);
        PaintSpec rolloverText = joinedToDropdown ? new PaintSpec((bounds) -> ThemeConstants.LIGHT_GRAY, 1.0f) : new PaintSpec((bounds) -> ThemeConstants.LIGHT_GRAY, 0.6f);
        PaintSpec armedAlpha = joinedToDropdown ? new PaintSpec(0.7f) : new PaintSpec(1.0f);
        PaintSpec armedText = joinedToDropdown ? new PaintSpec((bounds) -> ThemeConstants.LIGHT_GRAY, 0.7f) : new PaintSpec((bounds) -> ThemeConstants.LIGHT_GRAY, 1.0f);
        PaintSpec selectedAlpha = joinedToDropdown ? new PaintSpec(0.7f) : new PaintSpec(1.0f);
        PaintSpec selectedText = joinedToDropdown ? new PaintSpec((bounds) -> ThemeConstants.LIGHT_GRAY, 0.7f) : new PaintSpec((bounds) -> ThemeConstants.LIGHT_GRAY, 1.0f);
        PaintSpec disabledText = joinedToDropdown ? new PaintSpec((bounds) -> ThemeConstants.LIGHT_GRAY_DIM, 0.3f) : new PaintSpec((bounds) -> ThemeConstants.LIGHT_GRAY_DIM, 0.3f);
        PaintSpec disabledAlpha = joinedToDropdown ? new PaintSpec(0.3f) : new PaintSpec(0.3f);
        LayeredPaint defaultLayers = new LayeredPaint(null, null, null, rolloverFill, normalAlpha, normalText);
        LayeredPaint rolloverLayers = new LayeredPaint(null, null, null, rolloverFill, rolloverAlpha, rolloverText);
        LayeredPaint armedLayers = new LayeredPaint(null, null, null, rolloverFill, armedAlpha, armedText);
        LayeredPaint selectedLayers = new LayeredPaint(null, null, null, rolloverFill, selectedAlpha, selectedText);
        LayeredPaint disabledLayers = new LayeredPaint(null, null, null, rolloverFill, disabledAlpha, disabledText);
        // ROLLOVER_SELECTED reuses the selected stack, so hovering a selected toggle looks the
        // same as selected alone.
        return new ButtonStyle(defaultLayers)
            .withPainter(ButtonState.ROLLOVER, rolloverLayers)
            .withPainter(ButtonState.ARMED, armedLayers)
            .withPainter(ButtonState.DISABLED, disabledLayers)
            .withPainter(ButtonState.SELECTED, selectedLayers)
            .withPainter(ButtonState.ROLLOVER_SELECTED, selectedLayers);
    }

    /**
     * Pairs each state's gradient label with its colour array. The field keeps the ThemeConstants
     * array itself, not a copy.
     */
    public enum GradientState {
        NORMAL("button.normal", ThemeConstants.GRADIENT_DARK),
        ARMED("button.armed", ThemeConstants.GRADIENT_BLUE_2),
        SELECTED("button.selected", ThemeConstants.GRADIENT_BLUE),
        DISABLED("button.disabled", ThemeConstants.GRADIENT_MID);

        final String label;
        final Color[] colors;

        GradientState(String label, Color[] colors) {
            this.label = label;
            this.colors = colors;
        }
    }
}
