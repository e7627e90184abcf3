/*
 * Supplies complete button geometry presets as ButtonMetrics values, one static factory per layout
 * style. Each factory starts a new ButtonMetricsBuilder, calls all fourteen of its setters and
 * returns build(), so no builder or state is shared between calls and call order does not matter.
 * The setters cover margin, border, padding, icon, content and focus insets; minimum, preferred,
 * maximum, icon and text sizes; and arc size, icon-text gap and border width. No recipe passes its
 * border insets or focus insets through DpiScaler.scale, while most other insets and sizes do go
 * through it, and that scaling runs on every call rather than once when the class loads.
 */
package de.lanteno.swing.plaf.dark.button;

import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.button.ButtonMetrics;
import de.lanteno.swing.button.ButtonMetricsBuilder;

import java.awt.Dimension;
import java.awt.Insets;

public final class ButtonLayoutRecipes {

    /**
     * Baseline recipe. The minimum size comes from ICON_SIZE, while preferred, maximum, icon and
     * text sizes all come from SHORT_ROW_SIZE. The icon-text gap is scaled, but the border width
     * stays at a fixed 1.
     */
    public static ButtonMetrics standardRecipe() {
        // Only this recipe and insetRecipe set a minimum size (ICON_SIZE) that differs from the
        // preferred size. Every other recipe makes minimum, preferred and maximum equal.
        return new ButtonMetricsBuilder()
                .setMarginInsets(DpiScaler.scale(ThemeConstants.BUTTON_INSETS_LARGE))
                .setBorderInsets(ThemeConstants.BORDER_INSETS_THIN)
                .setPaddingInsets(DpiScaler.scale(ThemeConstants.BUTTON_PADDING))
                .setIconInsets(DpiScaler.scale(ThemeConstants.FIELD_PADDING))
                .setContentInsets(DpiScaler.scale(ThemeConstants.BORDER_INSETS_2))
                .setFocusInsets(ThemeConstants.BORDER_INSETS_3)
                .setMinimumSize(DpiScaler.scale(ThemeConstants.ICON_SIZE))
                .setPreferredSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setMaximumSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setIconSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setTextSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setArcSize(DpiScaler.scale(ThemeConstants.SMALL_ICON_SIZE))
                .setIconTextGap(DpiScaler.scale(5))
                .setBorderWidth(1)
                .build();
    }

    /**
     * Same as standardRecipe except for two values: padding of 2 top and bottom and 14 left and
     * right before scaling, and a 2x2 arc size in place of SMALL_ICON_SIZE.
     */
    public static ButtonMetrics insetRecipe() {
        return new ButtonMetricsBuilder()
                .setMarginInsets(DpiScaler.scale(ThemeConstants.BUTTON_INSETS_LARGE))
                .setBorderInsets(ThemeConstants.BORDER_INSETS_THIN)
                .setPaddingInsets(DpiScaler.scale(new java.awt.Insets(2, 14, 2, 14)))
                .setIconInsets(DpiScaler.scale(ThemeConstants.FIELD_PADDING))
                .setContentInsets(DpiScaler.scale(ThemeConstants.BORDER_INSETS_2))
                .setFocusInsets(ThemeConstants.BORDER_INSETS_3)
                .setMinimumSize(DpiScaler.scale(ThemeConstants.ICON_SIZE))
                .setPreferredSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setMaximumSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setIconSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setTextSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setArcSize(DpiScaler.scale(new Dimension(2, 2)))
                .setIconTextGap(DpiScaler.scale(5))
                .setBorderWidth(1)
                .build();
    }

    /**
     * Differs from standardRecipe in two ways: the minimum size equals the preferred size
     * (SHORT_ROW_SIZE), and the icon-text gap and border width are 0.
     */
    public static ButtonMetrics toolbarRecipe() {
        return new ButtonMetricsBuilder()
                .setMarginInsets(DpiScaler.scale(ThemeConstants.BUTTON_INSETS_LARGE))
                .setBorderInsets(ThemeConstants.BORDER_INSETS_THIN)
                .setPaddingInsets(DpiScaler.scale(ThemeConstants.BUTTON_PADDING))
                .setIconInsets(DpiScaler.scale(ThemeConstants.FIELD_PADDING))
                .setContentInsets(DpiScaler.scale(ThemeConstants.BORDER_INSETS_2))
                .setFocusInsets(ThemeConstants.BORDER_INSETS_3)
                .setMinimumSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setPreferredSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setMaximumSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setIconSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setTextSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setArcSize(DpiScaler.scale(ThemeConstants.SMALL_ICON_SIZE))
                .setIconTextGap(0)
                .setBorderWidth(0)
                .build();
    }

    /**
     * Differs from standardRecipe in three values. Padding and icon insets both use SMALL_PADDING,
     * in place of BUTTON_PADDING and FIELD_PADDING. The minimum size is SHORT_ROW_SIZE, equal to
     * preferred and maximum, so the button has one fixed size. Margin, border, content and focus
     * insets, arc size, the scaled gap of 5 and border width 1 stay as in standardRecipe.
     */
    public static ButtonMetrics squareRecipe() {
        return new ButtonMetricsBuilder()
                .setMarginInsets(DpiScaler.scale(ThemeConstants.BUTTON_INSETS_LARGE))
                .setBorderInsets(ThemeConstants.BORDER_INSETS_THIN)
                .setPaddingInsets(DpiScaler.scale(ThemeConstants.SMALL_PADDING))
                .setIconInsets(DpiScaler.scale(ThemeConstants.SMALL_PADDING))
                .setContentInsets(DpiScaler.scale(ThemeConstants.BORDER_INSETS_2))
                .setFocusInsets(ThemeConstants.BORDER_INSETS_3)
                .setMinimumSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setPreferredSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setMaximumSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setIconSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setTextSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setArcSize(DpiScaler.scale(ThemeConstants.SMALL_ICON_SIZE))
                .setIconTextGap(DpiScaler.scale(5))
                .setBorderWidth(1)
                .build();
    }

    /**
     * No margin, border or content insets, and every size and the arc size are ZERO_SIZE. Only a
     * scaled 1px padding and icon inset remain, plus an unscaled 1px focus inset.
     */
    public static ButtonMetrics flatRecipe() {
        // Unlike the zero values around it, the icon-text gap keeps the scaled 5 used by
        // standardRecipe, so icon and text on a flat button are still spaced apart.
        return new ButtonMetricsBuilder()
                .setMarginInsets(ThemeConstants.ZERO_INSETS)
                .setBorderInsets(ThemeConstants.ZERO_INSETS)
                .setPaddingInsets(DpiScaler.scale(1, 1, 1, 1))
                .setIconInsets(DpiScaler.scale(1, 1, 1, 1))
                .setContentInsets(ThemeConstants.ZERO_INSETS)
                .setFocusInsets(new java.awt.Insets(1, 1, 1, 1))
                .setMinimumSize(ThemeConstants.ZERO_SIZE)
                .setPreferredSize(ThemeConstants.ZERO_SIZE)
                .setMaximumSize(ThemeConstants.ZERO_SIZE)
                .setIconSize(ThemeConstants.ZERO_SIZE)
                .setTextSize(ThemeConstants.ZERO_SIZE)
                .setArcSize(ThemeConstants.ZERO_SIZE)
                .setIconTextGap(DpiScaler.scale(5))
                .setBorderWidth(0)
                .build();
    }

    /**
     * The border always has a 1px left side, and it has a 1px right side only when firstSegment is
     * false: true gives border insets (0,1,0,0) and false gives (0,1,0,1). The scaled content
     * insets follow the same pattern. Padding and icon insets copy BUTTON_PADDING and
     * FIELD_PADDING field by field, in the order top, left, bottom, right, with 1 added to the
     * bottom before scaling, so a bottom of 4 would become 5. There is no margin and the arc is a
     * scaled ZERO_SIZE.
     */
    public static ButtonMetrics segmentRecipe(boolean firstSegment) {
        return new ButtonMetricsBuilder()
                .setMarginInsets(ThemeConstants.ZERO_INSETS)
                .setBorderInsets(new java.awt.Insets(0, 1, 0, firstSegment ? 0 : 1))
                .setPaddingInsets(DpiScaler.scale(ThemeConstants.BUTTON_PADDING.top, ThemeConstants.BUTTON_PADDING.left, ThemeConstants.BUTTON_PADDING.bottom + 1, ThemeConstants.BUTTON_PADDING.right))
                .setIconInsets(DpiScaler.scale(ThemeConstants.FIELD_PADDING.top, ThemeConstants.FIELD_PADDING.left, ThemeConstants.FIELD_PADDING.bottom + 1, ThemeConstants.FIELD_PADDING.right))
                .setContentInsets(DpiScaler.scale(0, 1, 0, firstSegment ? 0 : 1))
                .setFocusInsets(ThemeConstants.BORDER_INSETS_3)
                .setMinimumSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setPreferredSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setMaximumSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setIconSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setTextSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setArcSize(DpiScaler.scale(ThemeConstants.ZERO_SIZE))
                .setIconTextGap(DpiScaler.scale(5))
                .setBorderWidth(1)
                .build();
    }

    /**
     * Border only on the left and bottom (1px, unscaled), with matching scaled content insets.
     * Arc size, icon-text gap and border width are zero.
     */
    public static ButtonMetrics tabRecipe() {
        return new ButtonMetricsBuilder()
                .setMarginInsets(ThemeConstants.ZERO_INSETS)
                .setBorderInsets(new java.awt.Insets(0, 1, 1, 0))
                .setPaddingInsets(DpiScaler.scale(1, 2, 1, 2))
                .setIconInsets(DpiScaler.scale(1, 1, 1, 1))
                .setContentInsets(DpiScaler.scale(0, 1, 1, 0))
                .setFocusInsets(ThemeConstants.BORDER_INSETS_3)
                .setMinimumSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setPreferredSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setMaximumSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setIconSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setTextSize(DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE))
                .setArcSize(ThemeConstants.ZERO_SIZE)
                .setIconTextGap(0)
                .setBorderWidth(0)
                .build();
    }
}
