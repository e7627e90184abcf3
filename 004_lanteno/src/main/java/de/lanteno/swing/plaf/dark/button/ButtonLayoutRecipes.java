/*
 * Static factories that each build a new LayoutRecipe for one button style through
 * LayoutRecipeBuilder. Every recipe sets the same fourteen builder properties. Most insets and
 * sizes come from ColorPalette and pass through ScaleHelper on each call, so the result follows
 * the scaling in effect when the factory runs. Border insets, focus insets and border width are
 * never scaled in any recipe. The comments below describe each recipe by how it differs from
 * defaultButtonLayout.
 */
package de.lanteno.swing.plaf.dark.button;

import de.lanteno.swing.ColorPalette;
import de.lanteno.swing.layout.LayoutRecipe;
import de.lanteno.swing.layout.LayoutRecipeBuilder;
import de.lanteno.swing.scaling.ScaleHelper;

import java.awt.Dimension;
import java.awt.Insets;

public final class ButtonLayoutRecipes {

    /**
     * Reference recipe: palette paddings, arc and minimum size, a scaled gap of 5 between icon and
     * text, and a border width of 1.
     */
    public static LayoutRecipe defaultButtonLayout() {
        return new LayoutRecipeBuilder()
            .margin(ScaleHelper.scaleInsets(ColorPalette.BUTTON_MARGIN))
            .borderInsets(ColorPalette.BUTTON_BORDER_INSETS)
            .textPadding(ScaleHelper.scaleInsets(ColorPalette.BUTTON_TEXT_PADDING))
            .iconPadding(ScaleHelper.scaleInsets(ColorPalette.BUTTON_ICON_PADDING))
            .outlineInsets(ScaleHelper.scaleInsets(ColorPalette.BUTTON_OUTLINE_INSETS))
            .focusInsets(ColorPalette.BUTTON_FOCUS_INSETS)
            .minimumSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_MINIMUM_SIZE))
            .minimumTextSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .minimumIconSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .minimumIconTextSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .minimumEmptySize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .arcSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_ARC_SIZE))
            .iconTextGap(ScaleHelper.scaleValue(5))
            .borderWidth(1)
            .build();
    }

    /**
     * Differs from defaultButtonLayout only in its text padding, 2 top and bottom and 14 left and
     * right before scaling, and in a scaled 2 by 2 arc instead of the palette arc.
     */
    public static LayoutRecipe paddedButtonLayout() {
        return new LayoutRecipeBuilder()
            .margin(ScaleHelper.scaleInsets(ColorPalette.BUTTON_MARGIN))
            .borderInsets(ColorPalette.BUTTON_BORDER_INSETS)
            .textPadding(ScaleHelper.scaleInsets(new Insets(2, 14, 2, 14)))
            .iconPadding(ScaleHelper.scaleInsets(ColorPalette.BUTTON_ICON_PADDING))
            .outlineInsets(ScaleHelper.scaleInsets(ColorPalette.BUTTON_OUTLINE_INSETS))
            .focusInsets(ColorPalette.BUTTON_FOCUS_INSETS)
            .minimumSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_MINIMUM_SIZE))
            .minimumTextSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .minimumIconSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .minimumIconTextSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .minimumEmptySize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .arcSize(ScaleHelper.scaleDimension(new Dimension(2, 2)))
            .iconTextGap(ScaleHelper.scaleValue(5))
            .borderWidth(1)
            .build();
    }

    public static LayoutRecipe largeButtonLayout() {
        // One scaled size with width 0 and height 22 is shared by all four content minimums, so
        // they constrain only height; the same Dimension object goes to each setter.
        Dimension dim = ScaleHelper.scaleDimension(new Dimension(0, 22));

        // Compared with defaultButtonLayout, this uses an unscaled border inset of 2 on every
        // side, equal text and icon padding of 10 vertical and 24 horizontal before scaling, a
        // scaled 2 by 2 arc and a scaled gap of 7.
        return new LayoutRecipeBuilder()
            .margin(ScaleHelper.scaleInsets(ColorPalette.BUTTON_MARGIN))
            .borderInsets(new Insets(2, 2, 2, 2))
            .textPadding(ScaleHelper.scaleInsets(new Insets(10, 24, 10, 24)))
            .iconPadding(ScaleHelper.scaleInsets(new Insets(10, 24, 10, 24)))
            .outlineInsets(ScaleHelper.scaleInsets(ColorPalette.BUTTON_OUTLINE_INSETS))
            .focusInsets(ColorPalette.BUTTON_FOCUS_INSETS)
            .minimumSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_MINIMUM_SIZE))
            .minimumTextSize(dim)
            .minimumIconSize(dim)
            .minimumIconTextSize(dim)
            .minimumEmptySize(dim)
            .arcSize(ScaleHelper.scaleDimension(new Dimension(2, 2)))
            .iconTextGap(ScaleHelper.scaleValue(7))
            .borderWidth(1)
            .build();
    }

    /**
     * Like defaultButtonLayout, except that the overall minimum shrinks to the content size and
     * both the icon-text gap and the border width are 0.
     */
    public static LayoutRecipe compactButtonLayout() {
        return new LayoutRecipeBuilder()
            .margin(ScaleHelper.scaleInsets(ColorPalette.BUTTON_MARGIN))
            .borderInsets(ColorPalette.BUTTON_BORDER_INSETS)
            .textPadding(ScaleHelper.scaleInsets(ColorPalette.BUTTON_TEXT_PADDING))
            .iconPadding(ScaleHelper.scaleInsets(ColorPalette.BUTTON_ICON_PADDING))
            .outlineInsets(ScaleHelper.scaleInsets(ColorPalette.BUTTON_OUTLINE_INSETS))
            .focusInsets(ColorPalette.BUTTON_FOCUS_INSETS)
            .minimumSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .minimumTextSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .minimumIconSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .minimumIconTextSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .minimumEmptySize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .arcSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_ARC_SIZE))
            .iconTextGap(0)
            .borderWidth(0)
            .build();
    }

    /**
     * Like defaultButtonLayout, except that text and icon share FLAT_BUTTON_PADDING and the
     * overall minimum is the content size; it keeps the border width of 1 and the gap of 5.
     */
    public static LayoutRecipe flatButtonLayout() {
        return new LayoutRecipeBuilder()
            .margin(ScaleHelper.scaleInsets(ColorPalette.BUTTON_MARGIN))
            .borderInsets(ColorPalette.BUTTON_BORDER_INSETS)
            .textPadding(ScaleHelper.scaleInsets(ColorPalette.FLAT_BUTTON_PADDING))
            .iconPadding(ScaleHelper.scaleInsets(ColorPalette.FLAT_BUTTON_PADDING))
            .outlineInsets(ScaleHelper.scaleInsets(ColorPalette.BUTTON_OUTLINE_INSETS))
            .focusInsets(ColorPalette.BUTTON_FOCUS_INSETS)
            .minimumSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .minimumTextSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .minimumIconSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .minimumIconTextSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .minimumEmptySize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .arcSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_ARC_SIZE))
            .iconTextGap(ScaleHelper.scaleValue(5))
            .borderWidth(1)
            .build();
    }

    /**
     * Margin, border and outline insets, every minimum and the arc are the palette's NO_ values,
     * passed without scaling. Only the paddings of 1 on each side and the gap of 5 are scaled.
     * Focus insets are an unscaled 1 on each side, and the border width is 0.
     */
    public static LayoutRecipe borderlessButtonLayout() {
        return new LayoutRecipeBuilder()
            .margin(ColorPalette.NO_INSETS)
            .borderInsets(ColorPalette.NO_INSETS)
            .textPadding(ScaleHelper.createScaledInsets(1,1,1,1))
            .iconPadding(ScaleHelper.createScaledInsets(1,1,1,1))
            .outlineInsets(ColorPalette.NO_INSETS)
            .focusInsets(new Insets(1,1,1,1))
            .minimumSize(ColorPalette.NO_SIZE)
            .minimumTextSize(ColorPalette.NO_SIZE)
            .minimumIconSize(ColorPalette.NO_SIZE)
            .minimumIconTextSize(ColorPalette.NO_SIZE)
            .minimumEmptySize(ColorPalette.NO_SIZE)
            .arcSize(ColorPalette.NO_SIZE)
            .iconTextGap(ScaleHelper.scaleValue(5))
            .borderWidth(0)
            .build();
    }

    /**
     * mirror drops only the right border and outline inset: true gives border insets (0,1,0,0) and
     * false gives (0,1,0,1), in top, left, bottom, right order. There is no margin and no top or
     * bottom border.
     */
    public static LayoutRecipe comboButtonLayout(boolean mirror) {
        return new LayoutRecipeBuilder()
            .margin(ColorPalette.NO_INSETS)
            .borderInsets(new Insets(0,1,0,mirror ? 0 : 1))
            .textPadding(ScaleHelper.createScaledInsets(
                ColorPalette.BUTTON_TEXT_PADDING.top,
                ColorPalette.BUTTON_TEXT_PADDING.left,
                ColorPalette.BUTTON_TEXT_PADDING.bottom + 1,
                ColorPalette.BUTTON_TEXT_PADDING.right)
            )
            .iconPadding(ScaleHelper.createScaledInsets(
                ColorPalette.BUTTON_ICON_PADDING.top,
                ColorPalette.BUTTON_ICON_PADDING.left,
                ColorPalette.BUTTON_ICON_PADDING.bottom + 1,
                ColorPalette.BUTTON_ICON_PADDING.right)
            )
            .outlineInsets(ScaleHelper.createScaledInsets(0,1,0,mirror ? 0 : 1))
            .focusInsets(ColorPalette.BUTTON_FOCUS_INSETS)
            .minimumSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .minimumTextSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .minimumIconSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .minimumIconTextSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .minimumEmptySize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .arcSize(ScaleHelper.scaleDimension(ColorPalette.NO_SIZE))
            .iconTextGap(ScaleHelper.scaleValue(5))
            .borderWidth(1)
            .build();
    }

    /**
     * Border and outline insets cover only the left and bottom edges, (0,1,1,0). Text padding is 1
     * vertical and 2 horizontal, icon padding is 1 all round, and arc, gap and border width are
     * all zero or empty.
     */
    public static LayoutRecipe segmentButtonLayout() {
        return new LayoutRecipeBuilder()
            .margin(ColorPalette.NO_INSETS)
            .borderInsets(new Insets(0,1,1,0))
            .textPadding(ScaleHelper.createScaledInsets(1,2,1,2))
            .iconPadding(ScaleHelper.createScaledInsets(1,1,1,1))
            .outlineInsets(ScaleHelper.createScaledInsets(0,1,1,0))
            .focusInsets(ColorPalette.BUTTON_FOCUS_INSETS)
            .minimumSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .minimumTextSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .minimumIconSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .minimumIconTextSize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .minimumEmptySize(ScaleHelper.scaleDimension(ColorPalette.BUTTON_CONTENT_SIZE))
            .arcSize(ColorPalette.NO_SIZE)
            .iconTextGap(0)
            .borderWidth(0)
            .build();
    }
}
