/*
 * Holds final references to a computed button layout: flags for which content is present, the size
 * the layout was computed for, and bounds plus shapes for each painted layer. A
 * ButtonLayoutFactory produces it and a ButtonPainter reads it. matchesButtonSize lets a caller
 * tell whether a stored layout still fits the button's current size.
 */
package de.lanteno.swing.button;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.AbstractButton;

public class ButtonLayout {

    /**
     * Which content the layout reserved space for.
     */
    public final boolean hasText, hasIcon, hasSecondaryIcon;
    /**
     * buttonSize is the size compared by matchesButtonSize; preferredSize is carried separately.
     */
    public final Dimension buttonSize, preferredSize;
    /**
     * Each shape field has a bounds field with the same prefix in the line below.
     */
    public final Shape backgroundShape, borderShape, focusShape, shadowShape;
    public final Rectangle outerBounds, backgroundBounds, borderBounds, focusBounds, shadowBounds, textBoxBounds, textBounds, iconBounds;
    public final Rectangle secondaryIconBounds;

    /**
     * Stores every argument as given, without copying, so later changes to a passed Rectangle or
     * Dimension show through this layout.
     */
    public ButtonLayout(
            boolean hasText, boolean hasIcon, boolean hasSecondaryIcon, Dimension buttonSize, Dimension preferredSize,
            Rectangle outerBounds, Rectangle backgroundBounds, Shape backgroundShape,
            Rectangle borderBounds, Shape borderShape,
            Rectangle focusBounds, Shape focusShape,
            Rectangle shadowBounds, Shape shadowShape,
            Rectangle textBoxBounds, Rectangle textBounds, Rectangle iconBounds,
            Rectangle secondaryIconBounds) {
        this.hasText = hasText;
        this.hasIcon = hasIcon;
        this.hasSecondaryIcon = hasSecondaryIcon;
        this.buttonSize = buttonSize;
        this.preferredSize = preferredSize;
        this.outerBounds = outerBounds;
        this.backgroundBounds = backgroundBounds;
        this.backgroundShape = backgroundShape;
        this.borderBounds = borderBounds;
        this.borderShape = borderShape;
        this.focusBounds = focusBounds;
        this.focusShape = focusShape;
        this.shadowBounds = shadowBounds;
        this.shadowShape = shadowShape;
        this.textBoxBounds = textBoxBounds;
        this.textBounds = textBounds;
        this.iconBounds = iconBounds;
        this.secondaryIconBounds = secondaryIconBounds;
    }

    /**
     * True only when buttonSize equals the button's current width and height. preferredSize is not
     * part of the check.
     */
    public boolean matchesButtonSize(AbstractButton button) {
        return buttonSize.width == button.getWidth() && buttonSize.height == button.getHeight();
    }

}
