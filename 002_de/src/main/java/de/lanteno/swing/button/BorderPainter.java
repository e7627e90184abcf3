/*
 * Shape helpers for button borders and fills, with square corners whenever both arc dimensions are
 * zero or less. Fills come from roundedRect or sideRoundedShape. borderShape gives either four
 * inset strips or a ring cut out of an outer and an inner shape.
 */
package de.lanteno.swing.button;

import static de.lanteno.swing.button.Side.*;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.Rectangle2D.Float;
import java.awt.geom.RoundRectangle2D;

public abstract class BorderPainter implements LayoutProvider {

	/**
	 * These return fresh objects, so callers can adjust them without altering the originals.
	 */
	protected Insets copyInsets(Insets insets) {
		return new Insets(insets.top, insets.left, insets.bottom, insets.right);
	}

	protected Dimension copyDimension(Dimension dimension) {
		return new Dimension(dimension.width, dimension.height);
	}
	
	protected static Shape roundedRect(Rectangle r, Dimension arcSize) {
		// The shape is plain only when both dimensions are zero or less; a single positive
		// dimension already gives a rounded rectangle.
		if (arcSize.width <= 0 && arcSize.height <= 0) {
			return rectShape(r);
		} else {
			return roundRectShape(r, arcSize);
		}
	}

	protected static Shape sideRoundedShape(Rectangle r, Dimension arcSize, Side side) {
		if (arcSize.width <= 0 && arcSize.height <= 0) {
			return rectShape(r);
		} else {
			if (side == BOTH) {
				return roundRectShape(r, arcSize);
			} else {
				// For RIGHT the plain rectangle keeps its left half and the rounded one its right
				// half, so only the right corners curve; LEFT is the mirror image. With x 0 and
				// width 10 the halves left are 0 to 6 and 5 to 10, and their overlap leaves no gap
				// in the union.
				Area shape = new Area(rectShape(r));
				Area roundShape = new Area(roundRectShape(r, arcSize));
				
				Area rectToLeft = new Area(new Float(r.x, r.y, r.width / 2, r.height));
				Area rectToRight = new Area(new Float(r.x + (r.width / 2) + 1, r.y, r.width / 2, r.height));

				if (side == RIGHT) {
					shape.subtract(rectToRight);
					roundShape.subtract(rectToLeft);
				} else if (side == LEFT) {
					shape.subtract(rectToLeft);
					roundShape.subtract(rectToRight);
				}
	
				Area roundedShape = new Area(shape);
				roundedShape.add(roundShape);
				return roundedShape;
			}
		}
	}

	protected static Shape rectShape(Rectangle r) {
		return new Rectangle2D.Float(r.x, r.y, r.width, r.height);
	}

	protected static Shape roundRectShape(Rectangle r, Dimension arcSize) {
		return new RoundRectangle2D.Float(r.x, r.y, r.width, r.height, arcSize.width, arcSize.height);
	}

	protected static Shape borderShape(Rectangle r, Insets borders, Dimension arcSize, Side side) {
		if (arcSize.width <= 0 && arcSize.height <= 0) {
			return insetStrips(r, borders);
		} else {
			return borderRing(r, borders, arcSize, side);
		}
	}

	protected static Shape borderRing(Rectangle r, Insets borders, Dimension arc, Side side) {
		Area area = new Area();
		Rectangle inner = new Rectangle(r.x + borders.left, r.y + borders.top, r.width - borders.left - borders.right,
				r.height - borders.top - borders.bottom);
		// The outer arc grows by the borders, e.g. an arc of 6x6 with 1-pixel borders gives 8x8
		// outside and 6x6 inside, so the ring keeps about one border width around the curve.
		area.add(new Area(sideRoundedShape(r, new Dimension(arc.width + borders.left + borders.right, arc.height + borders.top + borders.bottom), side)));
		area.subtract(new Area(sideRoundedShape(inner, arc, side)));
		return area;
	}

	protected static Shape insetStrips(Rectangle r, Insets insets) {
		Area area = new Area();
		// Top, left, right and bottom strips; wherever they overlap, the Area union counts each
		// point once.
		area.add(new Area(new Float(r.x, r.y, r.width, insets.top)));
		area.add(new Area(new Float(r.x, r.y + insets.top, insets.left, r.height - insets.bottom)));
		area.add(new Area(new Float(r.x + r.width - insets.right, r.y + insets.top, insets.right, r.height - insets.bottom)));
		area.add(new Area(new Float(r.x, r.y + r.height - insets.bottom, r.width, insets.bottom)));
		return area;
	}
}
