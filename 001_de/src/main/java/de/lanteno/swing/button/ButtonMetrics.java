/*
 * Sizing inputs for laying out a button: six sets of insets, six dimensions, the icon-text gap and
 * the border width, all in public final fields. ButtonMetricsBuilder creates instances through the
 * protected constructor, which keeps the given objects. The copy constructor duplicates every
 * Insets and Dimension, so the copy and the original can change independently.
 */
package de.lanteno.swing.button;

import java.awt.Dimension;
import java.awt.Insets;

public class ButtonMetrics {

    /**
     * final only fixes the references; the Insets and Dimension objects themselves stay mutable.
     */
    public final Insets marginInsets, borderInsets, paddingInsets, iconInsets, contentInsets, focusInsets;
    public final Dimension minimumSize, preferredSize, maximumSize, iconSize, textSize, arcSize;
    public final int iconTextGap, borderWidth;

    /**
     * Keeps references as given; the null checks happen in ButtonMetricsBuilder.build, not here.
     */
    protected ButtonMetrics(
            Insets marginInsets, Insets borderInsets, Insets paddingInsets, Insets iconInsets, Insets contentInsets, Insets focusInsets,
            Dimension minimumSize, Dimension preferredSize, Dimension maximumSize, Dimension iconSize, Dimension textSize, Dimension arcSize,
            int iconTextGap, int borderWidth) {
        this.marginInsets = marginInsets;
        this.borderInsets = borderInsets;
        this.paddingInsets = paddingInsets;
        this.iconInsets = iconInsets;
        this.contentInsets = contentInsets;
        this.focusInsets = focusInsets;
        this.minimumSize = minimumSize;
        this.preferredSize = preferredSize;
        this.maximumSize = maximumSize;
        this.iconSize = iconSize;
        this.textSize = textSize;
        this.arcSize = arcSize;
        this.iconTextGap = iconTextGap;
        this.borderWidth = borderWidth;
    }

    /**
     * Every object field of other must be non-null, since each is read to build the copy; the two
     * ints are copied by value.
     */
    public ButtonMetrics(ButtonMetrics other) {
        this.marginInsets = new Insets(other.marginInsets.top, other.marginInsets.left, other.marginInsets.bottom, other.marginInsets.right);
        this.borderInsets = new Insets(other.borderInsets.top, other.borderInsets.left, other.borderInsets.bottom, other.borderInsets.right);
        this.paddingInsets = new Insets(other.paddingInsets.top, other.paddingInsets.left, other.paddingInsets.bottom, other.paddingInsets.right);
        this.iconInsets = new Insets(other.iconInsets.top, other.iconInsets.left, other.iconInsets.bottom, other.iconInsets.right);
        this.contentInsets = new Insets(other.contentInsets.top, other.contentInsets.left, other.contentInsets.bottom, other.contentInsets.right);
        this.focusInsets = new Insets(other.focusInsets.top, other.focusInsets.left, other.focusInsets.bottom, other.focusInsets.right);
        // Dimensions use Dimension's copy constructor, while the Insets above are rebuilt from
        // their four fields.
        this.minimumSize = new Dimension(other.minimumSize);
        this.preferredSize = new Dimension(other.preferredSize);
        this.maximumSize = new Dimension(other.maximumSize);
        this.iconSize = new Dimension(other.iconSize);
        this.textSize = new Dimension(other.textSize);
        this.arcSize = new Dimension(other.arcSize);
        this.iconTextGap = other.iconTextGap;
        this.borderWidth = other.borderWidth;
    }

}
