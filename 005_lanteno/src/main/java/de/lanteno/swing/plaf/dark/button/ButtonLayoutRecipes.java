/*
 * Builds fixed ButtonLayout values for the dark button UI. Every factory starts a new
 * ButtonLayoutBuilder, sets margin, border, padding, focus and shadow insets, icon and button
 * sizes, corner arc, icon-text gap and border thickness, then calls build(). Most insets and sizes
 * pass through ScaleUtils.scale before they reach the builder, while some border and shadow insets
 * and the border thickness are passed as given. The factories share no state and can be called in
 * any order.
 */
package de.lanteno.swing.plaf.dark.button;

import de.lanteno.swing.button.ButtonLayout;
import de.lanteno.swing.button.ButtonLayoutBuilder;
import de.lanteno.swing.Theme;
import de.lanteno.swing.util.ScaleUtils;

import java.awt.Dimension;
import java.awt.Insets;

/**
 * Shared {@link ButtonLayout} recipes. Values are built with {@link ButtonLayoutBuilder};
 * see that class for field semantics.
 */
public final class ButtonLayoutRecipes {

    /**
     * Base recipe: one scaled ROW_SIZE serves as minimum and preferred size for both text and
     * icon-only buttons, while the border and shadow insets go in unscaled.
     */
    public static ButtonLayout createDefaultLayout() {
        return new ButtonLayoutBuilder()
              .margin(ScaleUtils.scale(Theme.INSETS_2)).borderInsets(Theme.INSETS_TOP_1).textPadding(ScaleUtils.scale(Theme.INSETS_2_12)).iconPadding(ScaleUtils.scale(Theme.INSETS_2_8)).focusInsets(ScaleUtils.scale(Theme.INSETS_1)).shadowInsets(Theme.INSETS_2_B)
              .iconSize(ScaleUtils.scale(Theme.ICON_SIZE)).minimumSize(ScaleUtils.scale(Theme.ROW_SIZE)).preferredSize(ScaleUtils.scale(Theme.ROW_SIZE)).iconOnlyMinimumSize(ScaleUtils.scale(Theme.ROW_SIZE)).iconOnlyPreferredSize(ScaleUtils.scale(Theme.ROW_SIZE)).arcSize(ScaleUtils.scale(Theme.DIM_10))
              .iconTextGap(ScaleUtils.scale(5)).borderThickness(1).build();
    }

    /**
     * Like the default recipe but with no margin, border or focus insets, a text padding of 4, 14,
     * 3, 14 scaled through the four-int overload, and a small 2 by 2 arc.
     */
    public static ButtonLayout createCompactLayout() {
        return new ButtonLayoutBuilder()
              .margin(ScaleUtils.scale(Theme.NO_INSETS)).borderInsets(Theme.NO_INSETS).textPadding(ScaleUtils.scale(4, 14, 3, 14)).iconPadding(ScaleUtils.scale(Theme.INSETS_2_8)).focusInsets(ScaleUtils.scale(Theme.NO_INSETS)).shadowInsets(new Insets(1, 1, 1, 1))
              .iconSize(ScaleUtils.scale(Theme.ICON_SIZE)).minimumSize(ScaleUtils.scale(Theme.ROW_SIZE)).preferredSize(ScaleUtils.scale(Theme.ROW_SIZE)).iconOnlyMinimumSize(ScaleUtils.scale(Theme.ROW_SIZE)).iconOnlyPreferredSize(ScaleUtils.scale(Theme.ROW_SIZE)).arcSize(ScaleUtils.scale(new Dimension(2, 2)))
              .iconTextGap(ScaleUtils.scale(5)).borderThickness(1).build();
    }

    public static ButtonLayout createTallLayout() {
        // Scaled once and reused for all four size fields; the width is 0, so only the height, 22
        // before scaling, is set here.
        final Dimension size = ScaleUtils.scale(new Dimension(0, 22));

        return new ButtonLayoutBuilder()
              .margin(ScaleUtils.scale(Theme.NO_INSETS)).borderInsets(Theme.NO_INSETS).textPadding(ScaleUtils.scale(new Insets(10, 24, 10, 24))).iconPadding(ScaleUtils.scale(new Insets(10, 24, 10, 24))).focusInsets(ScaleUtils.scale(Theme.NO_INSETS)).shadowInsets(new Insets(1, 1, 1, 1))
              .iconSize(ScaleUtils.scale(Theme.ICON_SIZE)).minimumSize(size).preferredSize(size).iconOnlyMinimumSize(size).iconOnlyPreferredSize(size).arcSize(ScaleUtils.scale(new Dimension(2, 2)))
              .iconTextGap(ScaleUtils.scale(7)).borderThickness(1).build();
    }

    /**
     * Icon recipe: the icon is as large as the row, and both the icon-text gap and the border
     * thickness are 0.
     */
    public static ButtonLayout createIconLayout() {
        return new ButtonLayoutBuilder()
              .margin(ScaleUtils.scale(Theme.INSETS_1_C)).borderInsets(Theme.INSETS_2_D).textPadding(ScaleUtils.scale(Theme.INSETS_2_12_1)).iconPadding(ScaleUtils.scale(Theme.INSETS_3_8)).focusInsets(ScaleUtils.scale(Theme.INSETS_1_D)).shadowInsets(Theme.INSETS_1_E)
              .iconSize(ScaleUtils.scale(Theme.ROW_SIZE)).minimumSize(ScaleUtils.scale(Theme.ROW_SIZE)).preferredSize(ScaleUtils.scale(Theme.ROW_SIZE)).iconOnlyMinimumSize(ScaleUtils.scale(Theme.ROW_SIZE)).iconOnlyPreferredSize(ScaleUtils.scale(Theme.ROW_SIZE)).arcSize(ScaleUtils.scale(Theme.DIM_10))
              .iconTextGap(0).borderThickness(0).build();
    }

    /**
     * Same as the default recipe except for the INSETS_2_4 text and icon padding and an icon sized
     * to the whole row.
     */
    public static ButtonLayout createToolbarLayout() {
        return new ButtonLayoutBuilder()
              .margin(ScaleUtils.scale(Theme.INSETS_2)).borderInsets(Theme.INSETS_TOP_1).textPadding(ScaleUtils.scale(Theme.INSETS_2_4)).iconPadding(ScaleUtils.scale(Theme.INSETS_2_4)).focusInsets(ScaleUtils.scale(Theme.INSETS_1)).shadowInsets(Theme.INSETS_2_B)
              .iconSize(ScaleUtils.scale(Theme.ROW_SIZE)).minimumSize(ScaleUtils.scale(Theme.ROW_SIZE)).preferredSize(ScaleUtils.scale(Theme.ROW_SIZE)).iconOnlyMinimumSize(ScaleUtils.scale(Theme.ROW_SIZE)).iconOnlyPreferredSize(ScaleUtils.scale(Theme.ROW_SIZE)).arcSize(ScaleUtils.scale(Theme.DIM_10))
              .iconTextGap(ScaleUtils.scale(5)).borderThickness(1).build();
    }

    /**
     * Flat recipe: margin, border and focus insets, icon size, every button size and the arc are
     * unscaled zero values. Only the padding of 1 on each side and the gap are scaled, and the
     * border thickness is 0.
     */
    public static ButtonLayout createFlatLayout() {
        return new ButtonLayoutBuilder()
              .margin(Theme.NO_INSETS).borderInsets(Theme.NO_INSETS).textPadding(ScaleUtils.scale(1, 1, 1, 1)).iconPadding(ScaleUtils.scale(1, 1, 1, 1)).focusInsets(Theme.NO_INSETS).shadowInsets(new Insets(1, 1, 1, 1))
              .iconSize(Theme.ZERO_SIZE).minimumSize(Theme.ZERO_SIZE).preferredSize(Theme.ZERO_SIZE).iconOnlyMinimumSize(Theme.ZERO_SIZE).iconOnlyPreferredSize(Theme.ZERO_SIZE).arcSize(Theme.ZERO_SIZE)
              .iconTextGap(ScaleUtils.scale(5)).borderThickness(0).build();
    }

    /**
     * The main flag changes only the right edge of the border and focus insets. True gives
     * Insets(0, 1, 0, 0), a left edge only, while false gives Insets(0, 1, 0, 1), both sides.
     * Padding insets are unpacked field by field into the four-int scale overload.
     */
    public static ButtonLayout createSplitLayout(final boolean main) {
        return new ButtonLayoutBuilder()
              .margin(Theme.EMPTY_MARGIN).borderInsets(new Insets(0, 1, 0, main ? 0 : 1))
              .textPadding(ScaleUtils.scale(Theme.INSETS_2_14.top, Theme.INSETS_2_14.left, Theme.INSETS_2_14.bottom, Theme.INSETS_2_14.right))
              .iconPadding(ScaleUtils.scale(Theme.INSETS_2_12_B.top, Theme.INSETS_2_12_B.left, Theme.INSETS_2_12_B.bottom, Theme.INSETS_2_12_B.right)).focusInsets(ScaleUtils.scale(0, 1, 0, main ? 0 : 1)).shadowInsets(Theme.INSETS_1_B)
              .iconSize(ScaleUtils.scale(Theme.ROW_SIZE)).minimumSize(ScaleUtils.scale(Theme.ROW_SIZE)).preferredSize(ScaleUtils.scale(Theme.ROW_SIZE)).iconOnlyMinimumSize(ScaleUtils.scale(Theme.ROW_SIZE)).iconOnlyPreferredSize(ScaleUtils.scale(Theme.ROW_SIZE)).arcSize(ScaleUtils.scale(Theme.ZERO_SIZE))
              .iconTextGap(ScaleUtils.scale(5)).borderThickness(1).build();
    }

    /**
     * Toggle recipe: border insets of 0, 1, 1, 0 stay unscaled while the matching focus insets are
     * scaled; the arc, gap and border thickness are all zero.
     */
    public static ButtonLayout createToggleLayout() {
        return new ButtonLayoutBuilder()
              .margin(Theme.NO_INSETS).borderInsets(new Insets(0, 1, 1, 0)).textPadding(ScaleUtils.scale(1, 2, 1, 2)).iconPadding(ScaleUtils.scale(1, 1, 1, 1)).focusInsets(ScaleUtils.scale(0, 1, 1, 0))
              .shadowInsets(Theme.INSETS_2_B)
              .iconSize(ScaleUtils.scale(Theme.ROW_SIZE)).minimumSize(ScaleUtils.scale(Theme.ROW_SIZE)).preferredSize(ScaleUtils.scale(Theme.ROW_SIZE)).iconOnlyMinimumSize(ScaleUtils.scale(Theme.ROW_SIZE)).iconOnlyPreferredSize(ScaleUtils.scale(Theme.ROW_SIZE)).arcSize(Theme.ZERO_SIZE)
              .iconTextGap(0).borderThickness(0).build();
    }

}
