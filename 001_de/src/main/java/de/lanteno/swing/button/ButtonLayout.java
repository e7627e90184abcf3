package de.lanteno.swing.button;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.AbstractButton;

/**
 * Geometry computed for one button. The fields are final, but the Rectangle, Dimension and Shape
 * objects are stored as given and stay mutable.
 */
public class ButtonLayout {

    public final boolean hasIcon, hasText, hasFocus;
    public final Dimension contentSize, buttonSize;
    public final Shape outerShape, contentShape, focusShape, borderShape;
    public final Rectangle outerBounds, innerBounds, contentBounds, focusBounds, borderBounds, iconBounds, textBounds, arrowBounds;
    public final Rectangle gapBounds;

    public ButtonLayout(
            boolean hasIcon, boolean hasText, boolean hasFocus, Dimension contentSize, Dimension buttonSize,
            Rectangle outerBounds, Rectangle innerBounds, Shape outerShape,
            Rectangle contentBounds, Shape contentShape,
            Rectangle focusBounds, Shape focusShape,
            Rectangle borderBounds, Shape borderShape,
            Rectangle iconBounds, Rectangle textBounds, Rectangle arrowBounds,
            Rectangle gapBounds) {
        this.hasIcon = hasIcon;
        this.hasText = hasText;
        this.hasFocus = hasFocus;
        this.contentSize = contentSize;
        this.buttonSize = buttonSize;
        this.outerBounds = outerBounds;
        this.innerBounds = innerBounds;
        this.outerShape = outerShape;
        this.contentBounds = contentBounds;
        this.contentShape = contentShape;
        this.focusBounds = focusBounds;
        this.focusShape = focusShape;
        this.borderBounds = borderBounds;
        this.borderShape = borderShape;
        this.iconBounds = iconBounds;
        this.textBounds = textBounds;
        this.arrowBounds = arrowBounds;
        this.gapBounds = gapBounds;
    }

    /**
     * True only when contentSize equals the button's current width and height. buttonSize is not
     * part of the check.
     */
    public boolean matchesButtonSize(AbstractButton button) {
        return contentSize.width == button.getWidth() && contentSize.height == button.getHeight();
    }

}
