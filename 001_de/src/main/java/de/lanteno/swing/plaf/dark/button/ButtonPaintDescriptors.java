/*
 * Builds the state-dependent paint sets for buttons. Each factory creates PaintSpec values,
 * combines six of them into a ButtonAppearance per state, and returns a ButtonStyleMap. The map's
 * constructor receives the default appearance, and its withStyle calls add appearances for
 * specific ButtonState values. A PaintSpec is given a Function from Rectangle to Paint, a float,
 * both, or neither. The functions here either return a fixed color or compute a vertical gradient
 * through gradientFunction and verticalGradient, which read a GradientState's label and colors
 * together with the shared gradientFractions. Every appearance in every factory gets the same
 * STEEL_BLUE paint as its fourth argument.
 */
package de.lanteno.swing.plaf.dark.button;

import com.bric.plaf.PlafPaintUtils;

import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.button.ButtonAppearance;
import de.lanteno.swing.button.ButtonState;
import de.lanteno.swing.button.ButtonStyleMap;
import de.lanteno.swing.button.PaintSpec;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.util.function.Function;

public final class ButtonPaintDescriptors {
    /**
     * The one array instance is passed to every verticalGradient call, whatever the GradientState.
     */
    private static float[] gradientFractions = new float[] {0f, 1f};

    /**
     * Creates a new gradient Paint on each call from the state's label and colors. Of the bounds
     * only height and y are used, so rectangles that differ only in x or width get identical
     * gradient arguments.
     */
    public static final Paint verticalGradient(GradientState state, Rectangle bounds) {
        return PlafPaintUtils.getVerticalGradient(state.label, bounds.height, bounds.y, ButtonPaintDescriptors.gradientFractions, state.colors);
    }

    /**
     * Binds a GradientState into the Function form that PaintSpec accepts. The gradient is not
     * computed here but each time the function is applied to a rectangle, so it follows the
     * current bounds.
     */
    public static Function<Rectangle, Paint> gradientFunction(GradientState state) {
        return bounds -> ButtonPaintDescriptors.verticalGradient(state, bounds);
    }

    /**
     * In the gradient-backed default set, the default, ARMED, SELECTED and DISABLED appearances
     * differ in background through their GradientState. The first three share the same highlight,
     * foreground, icon and text PaintSpec instances. DISABLED swaps in a faint highlight, dimmed
     * text, a 0.5f icon spec and a SHADOW_STRONG foreground with 0.5f. No ROLLOVER or
     * ROLLOVER_SELECTED style is added here.
     */
    public static ButtonStyleMap normalPainters() {
        PaintSpec normalBackground = new PaintSpec(gradientFunction(GradientState.NORMAL));
        PaintSpec highlight = new PaintSpec(bounds -> ThemeConstants.HIGHLIGHT_SOFT);
        PaintSpec foreground = new PaintSpec(bounds -> ThemeConstants.SHADOW_STRONG);
        PaintSpec focus = new PaintSpec(bounds -> ThemeConstants.STEEL_BLUE);
        PaintSpec icon = new PaintSpec();
        PaintSpec text = new PaintSpec(bounds -> ThemeConstants.LIGHT_GRAY);
        PaintSpec armedBackground = new PaintSpec(gradientFunction(GradientState.ARMED));
        PaintSpec selectedBackground = new PaintSpec(gradientFunction(GradientState.SELECTED));
        PaintSpec disabledBackground = new PaintSpec(gradientFunction(GradientState.DISABLED));
        PaintSpec disabledHighlight = new PaintSpec(bounds -> ThemeConstants.HIGHLIGHT_FAINT);
        PaintSpec disabledText = new PaintSpec(bounds -> ThemeConstants.LIGHT_GRAY_DIM);
        PaintSpec disabledIcon = new PaintSpec(0.5f);
        PaintSpec disabledForeground = new PaintSpec(bounds -> ThemeConstants.SHADOW_STRONG, 0.5f);
        ButtonAppearance normalStyle = new ButtonAppearance(normalBackground, highlight, foreground, focus, icon, text);
        ButtonAppearance armedStyle = new ButtonAppearance(armedBackground, highlight, foreground, focus, icon, text);
        ButtonAppearance selectedStyle = new ButtonAppearance(selectedBackground, highlight, foreground, focus, icon, text);
        ButtonAppearance disabledStyle = new ButtonAppearance(disabledBackground, disabledHighlight, disabledForeground, focus, disabledIcon, disabledText);
        return new ButtonStyleMap(normalStyle)
                .withStyle(ButtonState.ARMED, armedStyle)
                .withStyle(ButtonState.DISABLED, disabledStyle)
                .withStyle(ButtonState.SELECTED, selectedStyle);
    }

    /**
     * Solid-color set with no gradients. TEAL fills background and foreground in both the default
     * and SELECTED appearances, so those two draw alike. ARMED uses TEAL.darker() for both,
     * computed anew each time its function runs. DISABLED uses the first color of GRADIENT_MID for
     * background and foreground and, unlike normalPainters, passes no 0.5f to that foreground
     * spec.
     */
    public static ButtonStyleMap pressedPainters() {
        PaintSpec background = new PaintSpec(bounds -> ThemeConstants.TEAL);
        PaintSpec highlight = new PaintSpec(bounds -> ThemeConstants.HIGHLIGHT_SOFT);
        PaintSpec foreground = new PaintSpec(bounds -> ThemeConstants.TEAL);
        PaintSpec focus = new PaintSpec(bounds -> ThemeConstants.STEEL_BLUE);
        PaintSpec icon = new PaintSpec();
        PaintSpec text = new PaintSpec(bounds -> ThemeConstants.SLATE);
        PaintSpec armedBackground = new PaintSpec(bounds -> ThemeConstants.TEAL.darker());
        PaintSpec armedForeground = new PaintSpec(bounds -> ThemeConstants.TEAL.darker());
        PaintSpec selectedBackground = new PaintSpec(bounds -> ThemeConstants.TEAL);
        PaintSpec selectedForeground = new PaintSpec(bounds -> ThemeConstants.TEAL);
        PaintSpec disabledBackground = new PaintSpec(bounds -> ThemeConstants.GRADIENT_MID[0]);
        PaintSpec disabledHighlight = new PaintSpec(bounds -> ThemeConstants.HIGHLIGHT_FAINT);
        PaintSpec disabledText = new PaintSpec(bounds -> ThemeConstants.LIGHT_GRAY_DIM);
        PaintSpec disabledIcon = new PaintSpec(0.5f);
        PaintSpec disabledForeground = new PaintSpec(bounds -> ThemeConstants.GRADIENT_MID[0]);
        ButtonAppearance normalStyle = new ButtonAppearance(background, highlight, foreground, focus, icon, text);
        ButtonAppearance armedStyle = new ButtonAppearance(armedBackground, highlight, armedForeground, focus, icon, text);
        ButtonAppearance selectedStyle = new ButtonAppearance(selectedBackground, highlight, selectedForeground, focus, icon, text);
        ButtonAppearance disabledStyle = new ButtonAppearance(disabledBackground, disabledHighlight, disabledForeground, focus, disabledIcon, disabledText);
        return new ButtonStyleMap(normalStyle)
                .withStyle(ButtonState.ARMED, armedStyle)
                .withStyle(ButtonState.DISABLED, disabledStyle)
                .withStyle(ButtonState.SELECTED, selectedStyle);
    }

    /**
     * All four appearances share one TRANSPARENT background spec, and the highlight is transparent
     * too, so only foreground, text, icon and focus show. OFF_WHITE is the resting foreground and
     * text color. ARMED and SELECTED switch both to TEAL, and DISABLED switches both to
     * LIGHT_GRAY_DIM with a 0.5f icon spec.
     */
    public static ButtonStyleMap flatPainters() {
        PaintSpec background = new PaintSpec(bounds -> ThemeConstants.TRANSPARENT);
        PaintSpec highlight = new PaintSpec(bounds -> ThemeConstants.TRANSPARENT);
        PaintSpec foreground = new PaintSpec(bounds -> ThemeConstants.OFF_WHITE);
        PaintSpec focus = new PaintSpec(bounds -> ThemeConstants.STEEL_BLUE);
        PaintSpec icon = new PaintSpec();
        PaintSpec text = new PaintSpec(bounds -> ThemeConstants.OFF_WHITE);
        PaintSpec armedForeground = new PaintSpec(bounds -> ThemeConstants.TEAL);
        PaintSpec armedText = new PaintSpec(bounds -> ThemeConstants.TEAL);
        PaintSpec selectedForeground = new PaintSpec(bounds -> ThemeConstants.TEAL);
        PaintSpec selectedText = new PaintSpec(bounds -> ThemeConstants.TEAL);
        PaintSpec disabledHighlight = new PaintSpec(bounds -> ThemeConstants.TRANSPARENT);
        PaintSpec disabledText = new PaintSpec(bounds -> ThemeConstants.LIGHT_GRAY_DIM);
        PaintSpec disabledIcon = new PaintSpec(0.5f);
        PaintSpec disabledForeground = new PaintSpec(bounds -> ThemeConstants.LIGHT_GRAY_DIM);
        ButtonAppearance normalStyle = new ButtonAppearance(background, highlight, foreground, focus, icon, text);
        ButtonAppearance armedStyle = new ButtonAppearance(background, highlight, armedForeground, focus, icon, armedText);
        ButtonAppearance selectedStyle = new ButtonAppearance(background, highlight, selectedForeground, focus, icon, selectedText);
        ButtonAppearance disabledStyle = new ButtonAppearance(background, disabledHighlight, disabledForeground, focus, disabledIcon, disabledText);
        return new ButtonStyleMap(normalStyle)
                .withStyle(ButtonState.ARMED, armedStyle)
                .withStyle(ButtonState.DISABLED, disabledStyle)
                .withStyle(ButtonState.SELECTED, selectedStyle);
    }

    /**
     * Matches normalPainters in backgrounds, text, icon and focus, but every appearance passes
     * null as its second argument. The one Color.BLACK foreground spec is shared by the default,
     * ARMED and SELECTED appearances, while DISABLED keeps SHADOW_STRONG with 0.5f.
     */
    public static ButtonStyleMap blackTextPainters() {
        PaintSpec normalBackground = new PaintSpec(gradientFunction(GradientState.NORMAL));
        PaintSpec BLACK_FOREGROUND = new PaintSpec(bounds -> Color.BLACK);
        PaintSpec focus = new PaintSpec(bounds -> ThemeConstants.STEEL_BLUE);
        PaintSpec icon = new PaintSpec();
        PaintSpec text = new PaintSpec(bounds -> ThemeConstants.LIGHT_GRAY);
        PaintSpec armedBackground = new PaintSpec(gradientFunction(GradientState.ARMED));
        PaintSpec selectedBackground = new PaintSpec(gradientFunction(GradientState.SELECTED));
        PaintSpec disabledBackground = new PaintSpec(gradientFunction(GradientState.DISABLED));
        PaintSpec disabledText = new PaintSpec(bounds -> ThemeConstants.LIGHT_GRAY_DIM);
        PaintSpec disabledIcon = new PaintSpec(0.5f);
        PaintSpec disabledForeground = new PaintSpec(bounds -> ThemeConstants.SHADOW_STRONG, 0.5f);
        ButtonAppearance normalStyle = new ButtonAppearance(normalBackground, null, BLACK_FOREGROUND, focus, icon, text);
        ButtonAppearance armedStyle = new ButtonAppearance(armedBackground, null, BLACK_FOREGROUND, focus, icon, text);
        ButtonAppearance selectedStyle = new ButtonAppearance(selectedBackground, null, BLACK_FOREGROUND, focus, icon, text);
        ButtonAppearance disabledStyle = new ButtonAppearance(disabledBackground, null, disabledForeground, focus, disabledIcon, disabledText);
        return new ButtonStyleMap(normalStyle)
                .withStyle(ButtonState.ARMED, armedStyle)
                .withStyle(ButtonState.DISABLED, disabledStyle)
                .withStyle(ButtonState.SELECTED, selectedStyle);
    }

    /**
     * Sets only focus, icon and text; the first three arguments are null in every appearance. With
     * the flag true, the default and ROLLOVER get 1.0f, and ARMED, SELECTED and ROLLOVER_SELECTED
     * get 0.7f. With it false, the default gets 0.5f, ROLLOVER 0.6f, and ARMED, SELECTED and
     * ROLLOVER_SELECTED 1.0f. DISABLED gets 0.3f either way, since both branches of its ternaries
     * are equal. For example, with false an icon goes from 0.5f at rest to 0.6f under ROLLOVER and
     * 1.0f when ARMED. SELECTED and ROLLOVER_SELECTED share one appearance instance.
     */
    public static ButtonStyleMap rolloverPainters(boolean iconButtonRolloverEnabled) {
        PaintSpec normalIcon = iconButtonRolloverEnabled ? new PaintSpec(1.0f) : new PaintSpec(0.5f);
        PaintSpec normalText = iconButtonRolloverEnabled ? new PaintSpec(bounds -> ThemeConstants.LIGHT_GRAY, 1.0f) : new PaintSpec(bounds -> ThemeConstants.LIGHT_GRAY, 0.5f);
        PaintSpec focus = new PaintSpec(bounds -> ThemeConstants.STEEL_BLUE);
        PaintSpec rolloverIcon = iconButtonRolloverEnabled ? new PaintSpec(1.0f) : new PaintSpec(0.6f);
        PaintSpec rolloverText = iconButtonRolloverEnabled ? new PaintSpec(bounds -> ThemeConstants.LIGHT_GRAY, 1.0f) : new PaintSpec(bounds -> ThemeConstants.LIGHT_GRAY, 0.6f);
        PaintSpec armedIcon = iconButtonRolloverEnabled ? new PaintSpec(0.7f) : new PaintSpec(1.0f);
        PaintSpec armedText = iconButtonRolloverEnabled ? new PaintSpec(bounds -> ThemeConstants.LIGHT_GRAY, 0.7f) : new PaintSpec(bounds -> ThemeConstants.LIGHT_GRAY, 1.0f);
        PaintSpec selectedIcon = iconButtonRolloverEnabled ? new PaintSpec(0.7f) : new PaintSpec(1.0f);
        PaintSpec selectedText = iconButtonRolloverEnabled ? new PaintSpec(bounds -> ThemeConstants.LIGHT_GRAY, 0.7f) : new PaintSpec(bounds -> ThemeConstants.LIGHT_GRAY, 1.0f);
        PaintSpec disabledText = iconButtonRolloverEnabled ? new PaintSpec(bounds -> ThemeConstants.LIGHT_GRAY_DIM, 0.3f) : new PaintSpec(bounds -> ThemeConstants.LIGHT_GRAY_DIM, 0.3f);
        PaintSpec disabledIcon = iconButtonRolloverEnabled ? new PaintSpec(0.3f) : new PaintSpec(0.3f);
        ButtonAppearance rolloverUnselectedStyle = new ButtonAppearance(null, null, null, focus, normalIcon, normalText);
        ButtonAppearance rolloverSelectedStyle = new ButtonAppearance(null, null, null, focus, rolloverIcon, rolloverText);
        ButtonAppearance armedStyle = new ButtonAppearance(null, null, null, focus, armedIcon, armedText);
        ButtonAppearance selectedStyle = new ButtonAppearance(null, null, null, focus, selectedIcon, selectedText);
        ButtonAppearance disabledStyle = new ButtonAppearance(null, null, null, focus, disabledIcon, disabledText);
        return new ButtonStyleMap(rolloverUnselectedStyle)
                .withStyle(ButtonState.ROLLOVER, rolloverSelectedStyle)
                .withStyle(ButtonState.ARMED, armedStyle)
                .withStyle(ButtonState.DISABLED, disabledStyle)
                .withStyle(ButtonState.SELECTED, selectedStyle)
                .withStyle(ButtonState.ROLLOVER_SELECTED, selectedStyle);
    }

    /**
     * Pairs each gradient-backed state with the label and color array handed to
     * PlafPaintUtils.getVerticalGradient. The arrays are the ThemeConstants arrays themselves,
     * held by reference.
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
