/*
 * Static factories that each build a new ButtonSpacing from shared theme constants, one recipe per
 * kind of button. The constructor takes fourteen positional arguments: six inset slots, then six
 * size slots, then two ints. Every recipe has to keep that order. The recipes differ only in which
 * constants fill each slot.
 */
package de.lanteno.swing.plaf.dark.button;

import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.button.ButtonSpacing;

import java.awt.Insets;

public final class ButtonLayoutRecipes {
    public static ButtonSpacing defaultLayout() {
        return new ButtonSpacing(
            ThemeConstants.BUTTON_INSETS_LARGE,
            ThemeConstants.BORDER_INSETS_THIN,
            ThemeConstants.BUTTON_PADDING,
            ThemeConstants.FIELD_PADDING,
            ThemeConstants.BORDER_INSETS_2,
            ThemeConstants.BORDER_INSETS_3,
            ThemeConstants.ICON_SIZE,
            ThemeConstants.SHORT_ROW_SIZE,
            ThemeConstants.SHORT_ROW_SIZE,
            ThemeConstants.SHORT_ROW_SIZE,
            ThemeConstants.SHORT_ROW_SIZE,
            ThemeConstants.SMALL_ICON_SIZE,
            5,
            1);
    }

    /**
     * Same as the default recipe except for three slots: both padding slots use SMALL_PADDING, and
     * the seventh slot takes SHORT_ROW_SIZE instead of ICON_SIZE.
     */
    public static ButtonSpacing compactLayout() {
        return new ButtonSpacing(
            ThemeConstants.BUTTON_INSETS_LARGE,
            ThemeConstants.BORDER_INSETS_THIN,
            ThemeConstants.SMALL_PADDING,
            ThemeConstants.SMALL_PADDING,
            ThemeConstants.BORDER_INSETS_2,
            ThemeConstants.BORDER_INSETS_3,
            ThemeConstants.SHORT_ROW_SIZE,
            ThemeConstants.SHORT_ROW_SIZE,
            ThemeConstants.SHORT_ROW_SIZE,
            ThemeConstants.SHORT_ROW_SIZE,
            ThemeConstants.SHORT_ROW_SIZE,
            ThemeConstants.SMALL_ICON_SIZE,
            5,
            1);
    }

    /**
     * Zeroes the first, second and fifth insets and every size slot. It keeps one-pixel insets in
     * the third, fourth and sixth slots, and the last int is 0 where the other recipes pass 1.
     */
    public static ButtonSpacing blankLayout() {
        return new ButtonSpacing(
            ThemeConstants.ZERO_INSETS,
            ThemeConstants.ZERO_INSETS,
            new Insets(1, 1, 1, 1),
            new Insets(1, 1, 1, 1),
            ThemeConstants.ZERO_INSETS,
            new Insets(1, 1, 1, 1),
            ThemeConstants.ZERO_SIZE,
            ThemeConstants.ZERO_SIZE,
            ThemeConstants.ZERO_SIZE,
            ThemeConstants.ZERO_SIZE,
            ThemeConstants.ZERO_SIZE,
            ThemeConstants.ZERO_SIZE,
            5,
            0);
    }

    /**
     * The flag only changes the right side of the second and fifth insets: false gives (0, 1, 0,
     * 1) and true gives (0, 1, 0, 0). Both padding slots are new Insets copied from the theme
     * padding with top raised by one, so the shared constants are left unchanged. The twelfth slot
     * is ZERO_SIZE.
     */
    public static ButtonSpacing toggleLayout(boolean joinedToDropdown) {
        return new ButtonSpacing(
            ThemeConstants.ZERO_INSETS,
            new Insets(0, 1, 0, joinedToDropdown ? 0 : 1),
            new Insets(ThemeConstants.BUTTON_PADDING.top + 1, ThemeConstants.BUTTON_PADDING.left, ThemeConstants.BUTTON_PADDING.bottom, ThemeConstants.BUTTON_PADDING.right),
            new Insets(ThemeConstants.FIELD_PADDING.top + 1, ThemeConstants.FIELD_PADDING.left, ThemeConstants.FIELD_PADDING.bottom, ThemeConstants.FIELD_PADDING.right),
            new Insets(0, 1, 0, joinedToDropdown ? 0 : 1),
            ThemeConstants.BORDER_INSETS_3,
            ThemeConstants.SHORT_ROW_SIZE,
            ThemeConstants.SHORT_ROW_SIZE,
            ThemeConstants.SHORT_ROW_SIZE,
            ThemeConstants.SHORT_ROW_SIZE,
            ThemeConstants.SHORT_ROW_SIZE,
            ThemeConstants.ZERO_SIZE,
            5,
            1);
    }
}
