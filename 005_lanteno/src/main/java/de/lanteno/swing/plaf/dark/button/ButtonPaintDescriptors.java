/*
 * Supplies PaintRecipe values for the dark buttons. Each factory wraps colors, gradients or alpha
 * values in PaintSource objects and groups six of them into a ButtonState per visual state. It
 * then registers those states on a PaintRecipe, whose base state comes from its constructor and
 * whose overrides are keyed by ButtonState2 constants. Gradients come from
 * PlafPaintUtils.getVerticalGradient, using a GradientState key and colors with the shared
 * FRACTIONS stops. Lambda sources take the paint bounds, so a gradient is made for each rectangle
 * when it is applied, not when the recipe is built.
 */
package de.lanteno.swing.plaf.dark.button;

import com.bric.plaf.PlafPaintUtils;

import de.lanteno.swing.button.PaintRecipe;
import de.lanteno.swing.button.PaintSource;
import de.lanteno.swing.button.ButtonState;
import de.lanteno.swing.button.ButtonState2;
import de.lanteno.swing.Theme;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.util.function.Function;

/**
 * Shared {@link PaintRecipe} recipes for the dark button UI.
 */
public final class ButtonPaintDescriptors {

    /**
     * Two gradient stops, at the start and at the end, used with the colors of a GradientState.
     */
    private static final float[] FRACTIONS = { 0.0f, 1.0f };

    /**
     * Gradient colors per button state, looked up under their key.
     */
    public enum GradientState {

        NORMAL("button.normal", Theme.STEEL_GRADIENT),
        ARMED("button.armed", Theme.BLUE_GRADIENT_LIGHT),
        SELECTED("button.selected", Theme.BLUE_GRADIENT),
        DISABLED("button.disabled", Theme.GRAY_PAIR);

        /**
         * Passed as the first argument of getVerticalGradient, together with the colors.
         */
        final String key;
        final Color[] colors;

        GradientState(String key, Color[] colors) {
            this.key = key;
            this.colors = colors;
        }
    }

    /**
     * Builds the vertical gradient of the given state for the given bounds.
     */
    public static Paint createGradientPaint(final GradientState s, final Rectangle r) {
        // Only the rectangle's height and top y are passed, so its x and width play no part in the
        // gradient.
        return PlafPaintUtils.getVerticalGradient(s.key, r.height, r.y, FRACTIONS, s.colors);
    }

    /**
     * Returns a state-specific gradient {@link Function} usable inside a {@link PaintSource}.
     */
    public static Function<Rectangle, Paint> gradientPaintFunction(final GradientState s) {
        // The same call as createGradientPaint, deferred: the lambda captures only the state and
        // runs each time it is applied to a rectangle.
        return r -> PlafPaintUtils.getVerticalGradient(s.key, r.height, r.y, FRACTIONS, s.colors);
    }

    /**
     * Default theme with state-specific overrides.
     */
    public static PaintRecipe createDefaultPaints() {
        // Lambdas that ignore the rectangle yield one fixed color. The no-arg source fills the
        // slot named opaque, and the float source carries an alpha of 0.5 for the disabled state.
        var normal = new PaintSource(r -> Theme.STEEL);
        var border = new PaintSource(r -> Theme.WHITE_71);
        var focus = new PaintSource(r -> Theme.BLUE_ALPHA);
        var opaque = new PaintSource();
        var text = new PaintSource(r -> Theme.SURFACE_COLOR);
        var armed = new PaintSource(gradientPaintFunction(GradientState.ARMED));
        var selected = new PaintSource(gradientPaintFunction(GradientState.SELECTED));
        var selectedText = new PaintSource(r -> Theme.SELECTED_TEXT);
        var disabled = new PaintSource(r -> Theme.STEEL_DARK);
        var disabledText = new PaintSource(r -> Theme.DISABLED_TEXT);
        var disabledAlpha = new PaintSource(0.5f);
        var disabledBorder = new PaintSource(r -> Theme.WHITE_20);

        // ButtonState takes six sources in order: background, a second slot (null here, a shadow
        // source in createPressedPaints), border, focus, opaque or alpha, and text.
        var normalDesc = new ButtonState(normal, null, border, focus, opaque, text);
        var armedDesc = new ButtonState(armed, null, border, focus, opaque, text);
        var selectedDesc = new ButtonState(selected, null, border, focus, opaque, selectedText);
        var disabledDesc = new ButtonState(disabled, null, disabledBorder, focus, disabledAlpha, disabledText);

        // Only ARMED, DISABLED and SELECTED are registered; this recipe adds no ROLLOVER entry.
        return new PaintRecipe(normalDesc)
              .withState(ButtonState2.ARMED, armedDesc)
              .withState(ButtonState2.DISABLED, disabledDesc)
              .withState(ButtonState2.SELECTED, selectedDesc);
    }

    public static PaintRecipe createRolloverPaints() {
        // The base background is transparent, so only border and text show until an override
        // applies.
        var rollover = new PaintSource(r -> Theme.TRANSPARENT);
        var border = new PaintSource(r -> Theme.WHITE_50);
        var focus = new PaintSource(r -> Theme.BLUE_ALPHA);
        var opaque = new PaintSource();
        var text = new PaintSource(r -> Theme.SURFACE_COLOR);
        var armed = new PaintSource(r -> Theme.DARK_45);
        var selected = new PaintSource(r -> Theme.DARK_GRAY);
        var selectedText = new PaintSource(r -> Theme.SELECTED_TEXT);
        var disabledText = new PaintSource(r -> Theme.DISABLED_TEXT);
        var disabledAlpha = new PaintSource(0.5f);
        var disabledBorder = new PaintSource(r -> Theme.WHITE_20);

        var rolloverDesc = new ButtonState(rollover, null, border, focus, opaque, text);
        var armedDesc = new ButtonState(armed, null, border, focus, opaque, text);
        var selectedDesc = new ButtonState(selected, null, border, focus, opaque, selectedText);
        var disabledDesc = new ButtonState(rollover, null, disabledBorder, focus, disabledAlpha, disabledText);

        // ROLLOVER and ARMED share one state, so hovering and pressing both paint the DARK_45
        // fill. The disabled state keeps the transparent fill but swaps in the faint border, the
        // 0.5 alpha and the disabled text.
        return new PaintRecipe(rolloverDesc)
              .withState(ButtonState2.ROLLOVER, armedDesc)
              .withState(ButtonState2.ARMED, armedDesc)
              .withState(ButtonState2.DISABLED, disabledDesc)
              .withState(ButtonState2.SELECTED, selectedDesc);
    }

    public static PaintRecipe createPressedPaints() {
        var pressed = new PaintSource(r -> Theme.TEAL);
        var shadow = new PaintSource(r -> Theme.SHADOW_31);
        var border = new PaintSource(r -> Theme.WHITE_71);
        var focus = new PaintSource(r -> Theme.BLUE_ALPHA);
        var opaque = new PaintSource();
        var hovered = new PaintSource(r -> Theme.SLATE_GREEN);
        var armed = new PaintSource(r -> Theme.TEAL_BRIGHT);
        var selected = new PaintSource(r -> Theme.TEAL);
        var disabled = new PaintSource(r -> Theme.STEEL_DARK);
        var disabledShadow = new PaintSource(r -> Theme.SHADOW_31_B);
        var disabledText = new PaintSource(r -> Theme.DISABLED_TEXT);
        var disabledAlpha = new PaintSource(0.5f);
        var disabledBorder = new PaintSource(r -> Theme.WHITE_71);

        // Unlike the other recipes, the second slot gets a shadow source here. All three enabled
        // states put the SLATE_GREEN source in the text position.
        var pressedState = new ButtonState(pressed, shadow, border, focus, opaque, hovered);
        var armedState = new ButtonState(armed, shadow, border, focus, opaque, hovered);
        var selectedState = new ButtonState(selected, shadow, border, focus, opaque, hovered);
        var disableState = new ButtonState(disabled, disabledShadow, disabledBorder, focus, disabledAlpha, disabledText);
        // ROLLOVER reuses the armed state, so hovering shows the same TEAL_BRIGHT fill as
        // pressing.
        return new PaintRecipe(pressedState)
              .withState(ButtonState2.ARMED, armedState)
              .withState(ButtonState2.ROLLOVER, armedState)
              .withState(ButtonState2.DISABLED, disableState)
              .withState(ButtonState2.SELECTED, selectedState);
    }

    public static PaintRecipe createFocusPaints() {
        var unfocused = new PaintSource(r -> Theme.TRANSPARENT);
        var focus = new PaintSource(r -> Theme.TRANSPARENT);
        var focusBorder = new PaintSource(r -> Theme.LIGHT_236);
        var focusRing = new PaintSource(r -> Theme.BLUE_ALPHA);
        var opaque = new PaintSource();
        var focusText = new PaintSource(r -> Theme.LIGHT_236);
        var armedBorder = new PaintSource(r -> Theme.TEAL);
        var armedText = new PaintSource(r -> Theme.TEAL);
        var selectedBorder = new PaintSource(r -> Theme.TEAL);
        var selectedText = new PaintSource(r -> Theme.TEAL);
        var disabledBg = new PaintSource(r -> Theme.TRANSPARENT);
        var disabledText = new PaintSource(r -> Theme.DISABLED_TEXT);
        var disabledAlpha = new PaintSource(0.5f);
        var disabledBorder = new PaintSource(r -> Theme.DISABLED_TEXT);

        // Every state keeps a transparent background and second slot; only border and text change.
        // They are LIGHT_236 by default, TEAL when armed, hovered or selected, and DISABLED_TEXT
        // for both when disabled.
        var focusDesc = new ButtonState(unfocused, focus, focusBorder, focusRing, opaque, focusText);
        var focusArmedDesc = new ButtonState(unfocused, focus, armedBorder, focusRing, opaque, armedText);
        var focusSelectedDesc = new ButtonState(unfocused, focus, selectedBorder, focusRing, opaque, selectedText);
        var disabledDesc = new ButtonState(unfocused, disabledBg, disabledBorder, focusRing, disabledAlpha, disabledText);

        return new PaintRecipe(focusDesc)
              .withState(ButtonState2.ARMED, focusArmedDesc)
              .withState(ButtonState2.ROLLOVER, focusArmedDesc)
              .withState(ButtonState2.DISABLED, disabledDesc)
              .withState(ButtonState2.SELECTED, focusSelectedDesc);
    }

    public static PaintRecipe createDisabledPaints() {
        // Differs from createDefaultPaints in its black border and a DISABLED gradient fill for
        // the disabled state. Its selected state also uses the plain text source instead of
        // SELECTED_TEXT.
        var normal = new PaintSource(r -> Theme.STEEL);
        var border = new PaintSource(r -> Color.BLACK);
        var focus = new PaintSource(r -> Theme.BLUE_ALPHA);
        var opaque = new PaintSource();
        var text = new PaintSource(r -> Theme.SURFACE_COLOR);
        var armed = new PaintSource(gradientPaintFunction(GradientState.ARMED));
        var selected = new PaintSource(gradientPaintFunction(GradientState.SELECTED));
        var disabled = new PaintSource(gradientPaintFunction(GradientState.DISABLED));
        var disabledText = new PaintSource(r -> Theme.DISABLED_TEXT);
        var disabledAlpha = new PaintSource(0.5f);
        var disabledBorder = new PaintSource(r -> Theme.WHITE_20);

        var normalDesc = new ButtonState(normal, null, border, focus, opaque, text);
        var armedDesc = new ButtonState(armed, null, border, focus, opaque, text);
        var selectedDesc = new ButtonState(selected, null, border, focus, opaque, text);
        var disabledDesc = new ButtonState(disabled, null, disabledBorder, focus, disabledAlpha, disabledText);

        return new PaintRecipe(normalDesc)
              .withState(ButtonState2.ARMED, armedDesc)
              .withState(ButtonState2.DISABLED, disabledDesc)
              .withState(ButtonState2.SELECTED, selectedDesc);
    }

    /**
     * Toggle button theme: alpha blending for on/off states.
     */
    public static PaintRecipe createToggleDescriptors(final boolean on) {
        // Each source picks an alpha by the on flag. On gives base 1.0, hover 1.0, pressed and
        // selected 0.7; off gives base 0.5, hover 0.6, pressed and selected 1.0. Disabled is 0.3
        // either way, and each text source carries the same alpha as its state.
        var normal = on
                     ? new PaintSource(1.0f) : new PaintSource(0.5f);
        var normalText = on
                         ? new PaintSource(r -> Theme.SURFACE_COLOR, 1.0f) : new PaintSource(r -> Theme.SURFACE_COLOR, 0.5f);
        var focus = new PaintSource(r -> Theme.BLUE_ALPHA);
        var hovered = on
                      ? new PaintSource(1.0f) : new PaintSource(0.6f);
        var hoveredText = on
                          ? new PaintSource(r -> Theme.SURFACE_COLOR, 1.0f) : new PaintSource(r -> Theme.SURFACE_COLOR, 0.6f);
        var pressed = on
                      ? new PaintSource(0.7f) : new PaintSource(1.0f);
        var pressedText = on
                          ? new PaintSource(r -> Theme.SURFACE_COLOR, 0.7f) : new PaintSource(r -> Theme.SURFACE_COLOR, 1.0f);
        var selected = on
                       ? new PaintSource(0.7f) : new PaintSource(1.0f);
        var selectedText = on
                           ? new PaintSource(r -> Theme.SURFACE_COLOR, 0.7f) : new PaintSource(r -> Theme.SURFACE_COLOR, 1.0f);
        var disabledText = on
                           ? new PaintSource(r -> Theme.DISABLED_TEXT, 0.3f) : new PaintSource(r -> Theme.DISABLED_TEXT, 0.3f);
        var disabledAlpha = on
                            ? new PaintSource(0.3f) : new PaintSource(0.3f);
        // Background, second slot and border are null in every state, so these states carry only
        // the focus source, an alpha and a text color.
        ButtonState base = new ButtonState(null, null, null, focus, normal, normalText);
        ButtonState hoveredState = new ButtonState(null, null, null, focus, hovered, hoveredText);
        ButtonState pressedState = new ButtonState(null, null, null, focus, pressed, pressedText);
        ButtonState selectedState = new ButtonState(null, null, null, focus, selected, selectedText);
        ButtonState disabledState = new ButtonState(null, null, null, focus, disabledAlpha, disabledText);
        // ROLLOVER_SELECTED also maps to the selected state, so a hovered selected toggle keeps
        // the selected alpha rather than the hover one.
        return new PaintRecipe(base)
              .withState(ButtonState2.ROLLOVER, hoveredState)
              .withState(ButtonState2.ARMED, pressedState)
              .withState(ButtonState2.DISABLED, disabledState)
              .withState(ButtonState2.SELECTED, selectedState)
              .withState(ButtonState2.ROLLOVER_SELECTED, selectedState);
    }

}
