/*
 * Fluent builder for ButtonMetrics in which each setter stores its argument and returns this, so
 * calls chain in any order. build checks that all twelve Insets and Dimension fields were set
 * before calling the ButtonMetrics constructor. The builder keeps its state after build, so it can
 * be reused, and every metrics object it builds shares the same Insets and Dimension objects that
 * were passed to the setters.
 */
package de.lanteno.swing.button;

import com.google.common.base.Preconditions;

import java.awt.Dimension;
import java.awt.Insets;

public class ButtonMetricsBuilder {

    /**
     * All start null, and build refuses to run until each one is set.
     */
    private Insets marginInsets, borderInsets, paddingInsets, iconInsets, contentInsets, focusInsets;
    private Dimension minimumSize, preferredSize, maximumSize, iconSize, textSize, arcSize;
    private int iconTextGap, borderWidth;

    /**
     * Setters keep the given object rather than a copy, so changing it afterwards also changes
     * metrics built from it.
     */
    public ButtonMetricsBuilder setMarginInsets(Insets marginInsets) {
        this.marginInsets = marginInsets;
        return this;
    }

    public ButtonMetricsBuilder setBorderInsets(Insets borderInsets) {
        this.borderInsets = borderInsets;
        return this;
    }

    public ButtonMetricsBuilder setPaddingInsets(Insets paddingInsets) {
        this.paddingInsets = paddingInsets;
        return this;
    }

    public ButtonMetricsBuilder setIconInsets(Insets iconInsets) {
        this.iconInsets = iconInsets;
        return this;
    }

    public ButtonMetricsBuilder setContentInsets(Insets contentInsets) {
        this.contentInsets = contentInsets;
        return this;
    }

    public ButtonMetricsBuilder setFocusInsets(Insets focusInsets) {
        this.focusInsets = focusInsets;
        return this;
    }

    public ButtonMetricsBuilder setMinimumSize(Dimension minimumSize) {
        this.minimumSize = minimumSize;
        return this;
    }

    public ButtonMetricsBuilder setPreferredSize(Dimension preferredSize) {
        this.preferredSize = preferredSize;
        return this;
    }

    public ButtonMetricsBuilder setMaximumSize(Dimension maximumSize) {
        this.maximumSize = maximumSize;
        return this;
    }

    public ButtonMetricsBuilder setIconSize(Dimension iconSize) {
        this.iconSize = iconSize;
        return this;
    }

    public ButtonMetricsBuilder setTextSize(Dimension textSize) {
        this.textSize = textSize;
        return this;
    }

    public ButtonMetricsBuilder setArcSize(Dimension arcSize) {
        this.arcSize = arcSize;
        return this;
    }

    /**
     * Icon-text gap and border width default to 0 when never set.
     */
    public ButtonMetricsBuilder setIconTextGap(int iconTextGap) {
        this.iconTextGap = iconTextGap;
        return this;
    }

    public ButtonMetricsBuilder setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        return this;
    }

    /**
     * Guava's checkNotNull throws NullPointerException at the first unset field, checked in order
     * from marginInsets to arcSize; iconTextGap and borderWidth are never checked.
     */
    public ButtonMetrics build() {
        Preconditions.checkNotNull(marginInsets);
        Preconditions.checkNotNull(borderInsets);
        Preconditions.checkNotNull(paddingInsets);
        Preconditions.checkNotNull(iconInsets);
        Preconditions.checkNotNull(contentInsets);
        Preconditions.checkNotNull(focusInsets);
        Preconditions.checkNotNull(minimumSize);
        Preconditions.checkNotNull(preferredSize);
        Preconditions.checkNotNull(maximumSize);
        Preconditions.checkNotNull(iconSize);
        Preconditions.checkNotNull(textSize);
        Preconditions.checkNotNull(arcSize);
        // Arguments follow the ButtonMetrics constructor's parameter order; swapping two of the
        // same type would compile but mix up the metrics.
        return new ButtonMetrics(marginInsets, borderInsets, paddingInsets, iconInsets, contentInsets, focusInsets, minimumSize, preferredSize, maximumSize, iconSize, textSize, arcSize, iconTextGap, borderWidth);
    }

}
