/*
 * Carries one computed button layout: state flags, sizes, and the bounds and shapes of the
 * outline, icon, text, check mark, focus, label, paint and clip areas. A LayoutProvider returns
 * it, and ButtonPainter.paint receives it together with the style.
 */
package de.lanteno.swing.button;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.AbstractButton;

public class ButtonMetrics {

	/**
	 * These flags come in as constructor arguments; nothing here reads them from a button.
	 */
	public final boolean armed;
	public final boolean rollover;
	public final boolean selected;
	
	public final Dimension preferredSize;
	public final Dimension minSize;

	public final Rectangle bounds;

	public final Rectangle contentBounds;

	public final Shape outline;

	public final Rectangle iconBounds;

	public final Shape iconShape;   
	
	public final Rectangle textBounds;

	public final Shape textShape;

	public final Rectangle checkBounds; 

	public final Shape checkShape;

	public final Rectangle focusBounds;
	
	public final Rectangle labelBounds;

	public final Rectangle paintBounds;
	public final Rectangle clipBounds;
	
	public ButtonMetrics(boolean armed, boolean rollover, boolean selected, Dimension preferredSize, Dimension minSize, 
			Rectangle bounds, Rectangle contentBounds, Shape outline, Rectangle iconBounds, Shape iconShape,
			Rectangle textBounds, Shape textShape, Rectangle checkBounds, Shape checkShape, 
			Rectangle focusBounds, Rectangle labelBounds, Rectangle paintBounds,
			Rectangle clipBounds) {
		this.armed = armed;
		this.rollover = rollover;
		this.selected = selected;
		this.preferredSize = preferredSize;
		this.minSize = minSize;
		this.bounds = bounds;
		this.contentBounds = contentBounds;
		this.outline = outline;
		this.iconBounds = iconBounds;
		this.iconShape = iconShape;
		this.textBounds = textBounds;
		this.textShape = textShape;
		this.checkBounds = checkBounds;
		this.checkShape = checkShape;
		this.focusBounds = focusBounds;
		this.labelBounds = labelBounds;
		this.paintBounds = paintBounds;
		this.clipBounds = clipBounds;
	}
	
	/**
	 * True only when the button's current size equals the preferred size exactly, e.g. 80x24
	 * against an 80x25 button gives false; minSize plays no part.
	 */
	public boolean sizeMatches(AbstractButton button) {
		return preferredSize.width == button.getWidth() && preferredSize.height == button.getHeight();  
	}
}
