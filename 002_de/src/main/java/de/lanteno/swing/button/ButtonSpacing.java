/*
 * Groups the insets and sizes that a LayoutProvider reads to lay out a button.
 */
package de.lanteno.swing.button;

import java.awt.Dimension;
import java.awt.Insets;

public class ButtonSpacing {

	public final Insets margin;
	public final Insets border;
	public final Insets padding;

	public final Insets focusInsets;
	public final Insets shadowInsets;

	public final Insets iconInsets;

	public final Dimension minSize;
	public final Dimension prefSize;
	public final Dimension maxSize;

	public final Dimension iconSize;
	public final Dimension textSize;

	public final Dimension arcSize;
	public final int cornerRadius;

	public final int lineWidth;

	/**
	 * Each Insets and Dimension is stored as given, without copying, so later changes to those
	 * objects show up here; BorderPainter's copy helpers produce independent copies.
	 */
	public ButtonSpacing(Insets margin, Insets border, Insets padding, Insets focusInsets, Insets shadowInsets,
			Insets iconInsets, Dimension minSize, Dimension prefSize, Dimension maxSize, Dimension iconSize,
			Dimension textSize, Dimension arcSize, int cornerRadius, int lineWidth) {
		this.margin = margin;
		this.border = border;
		this.padding = padding;
		this.focusInsets = focusInsets;
		this.shadowInsets = shadowInsets;
		this.iconInsets = iconInsets;
		this.minSize = minSize;
		this.prefSize = prefSize;
		this.maxSize = maxSize;
		this.iconSize = iconSize;
		this.textSize = textSize;
		this.arcSize = arcSize;
		this.cornerRadius = cornerRadius;
		this.lineWidth = lineWidth;
	}

}
