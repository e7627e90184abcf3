package de.lanteno.swing.plaf.dark.button;

import de.lanteno.swing.Theme;
import de.lanteno.swing.button.ButtonSpacing;

import java.awt.Insets;

/**
 * Each factory builds a new ButtonSpacing from positional arguments. Many neighbours share a type
 * (Insets or size), so swapping two of them still compiles but silently changes the layout.
 */
public final class ButtonLayoutRecipes {
    public static ButtonSpacing defaultLayout() {
        return new ButtonSpacing(
            Theme.TIGHT_INSETS,
            Theme.HAIRLINE_INSETS,
            Theme.MENU_ITEM_INSETS,
            Theme.COMPACT_INSETS,
            Theme.BORDER_INSETS,
            Theme.FIELD_INSETS,
            Theme.ICON_BUTTON_SIZE,
            Theme.SMALL_BUTTON_SIZE,
            Theme.SMALL_BUTTON_SIZE,
            Theme.SMALL_BUTTON_SIZE,
            Theme.SMALL_BUTTON_SIZE,
            Theme.SEPARATOR_SIZE,
            5,
            1);
    }

    public static ButtonSpacing compactLayout() {
        return new ButtonSpacing(
            Theme.TIGHT_INSETS,
            Theme.HAIRLINE_INSETS,
            Theme.TOOLBAR_INSETS,
            Theme.TOOLBAR_INSETS,
            Theme.BORDER_INSETS,
            Theme.FIELD_INSETS,
            Theme.SMALL_BUTTON_SIZE,
            Theme.SMALL_BUTTON_SIZE,
            Theme.SMALL_BUTTON_SIZE,
            Theme.SMALL_BUTTON_SIZE,
            Theme.SMALL_BUTTON_SIZE,
            Theme.SEPARATOR_SIZE,
            5,
            1);
    }

    /**
     * All sizes are zero here and the last argument is 0 rather than 1, unlike the other recipes.
     */
    public static ButtonSpacing blankLayout() {
        return new ButtonSpacing(
            Theme.ZERO_INSETS,
            Theme.ZERO_INSETS,
            new Insets(1, 1, 1, 1),
            new Insets(1, 1, 1, 1),
            Theme.ZERO_INSETS,
            new Insets(1, 1, 1, 1),
            Theme.ZERO_SIZE,
            Theme.ZERO_SIZE,
            Theme.ZERO_SIZE,
            Theme.ZERO_SIZE,
            Theme.ZERO_SIZE,
            Theme.ZERO_SIZE,
            5,
            0);
    }

    /**
     * When joined to a dropdown, the right side of the second and fifth insets is 0, so no gap
     * opens next to the dropdown. The third and fourth insets get one extra pixel on top; for
     * example, a top of 2 becomes 3.
     */
    public static ButtonSpacing toggleLayout(boolean joinedToDropdown) {
        return new ButtonSpacing(
            Theme.ZERO_INSETS,
            new Insets(0, 1, 0, joinedToDropdown ? 0 : 1),
            new Insets(Theme.MENU_ITEM_INSETS.top + 1, Theme.MENU_ITEM_INSETS.left, Theme.MENU_ITEM_INSETS.bottom, Theme.MENU_ITEM_INSETS.right),
            new Insets(Theme.COMPACT_INSETS.top + 1, Theme.COMPACT_INSETS.left, Theme.COMPACT_INSETS.bottom, Theme.COMPACT_INSETS.right),
            new Insets(0, 1, 0, joinedToDropdown ? 0 : 1),
            Theme.FIELD_INSETS,
            Theme.SMALL_BUTTON_SIZE,
            Theme.SMALL_BUTTON_SIZE,
            Theme.SMALL_BUTTON_SIZE,
            Theme.SMALL_BUTTON_SIZE,
            Theme.SMALL_BUTTON_SIZE,
            Theme.ZERO_SIZE,
            5,
            1);
    }
}
