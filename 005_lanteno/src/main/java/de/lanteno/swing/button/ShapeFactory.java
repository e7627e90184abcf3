/*
 * Builds the java.awt shapes used for button layouts: plain or rounded rectangles, variants with
 * position and size divided by a zoom factor, shapes rounded on only one horizontal side, and
 * border rings. Each create method falls back to square corners when both arc dimensions are zero
 * or below. Otherwise it rounds the shape, assembling one-sided and ring shapes with Area addition
 * and subtraction. Subclasses implement ButtonLayoutFactory and call these protected helpers.
 */
package de.lanteno.swing.button;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

public abstract class ShapeFactory implements ButtonLayoutFactory {

    protected Insets copyInsets(Insets input) {
        return new Insets(input.top, input.left, input.bottom, input.right);
    }

    protected Dimension copyDimension(Dimension input) {
        return new Dimension(input.width, input.height);
    }

    protected static Shape createShape(Rectangle r, Dimension arc) {
        // A single positive arc dimension is enough to produce a round rectangle.
        if (arc.width <= 0 && arc.height <= 0) {
            return rectangleShape(r);
        } else {
            return roundRectShape(r, arc);
        }
    }

    protected static Shape createScaledShape(Rectangle r, Dimension arc, float zoom) {
        if (arc.width <= 0 && arc.height <= 0) {
            return scaledRectShape(r, zoom);
        } else {
            return scaledRoundRectShape(r, arc, zoom);
        }
    }

    protected static Shape createSidedShape(Rectangle stdRect, Dimension arc, Side side) {
        if (arc.width <= 0 && arc.height <= 0) {
            return rectangleShape(stdRect);
        } else if (side == Side.BOTH){
            return roundRectShape(stdRect, arc);
        } else {
            // The square rectangle keeps the opposite half and the rounded rectangle keeps the
            // requested half; for RIGHT with x 0 and width 100, the square part covers 0 to 51 and
            // the rounded part 50 to 100.
            Area outer = new Area(rectangleShape(stdRect));
            Area inner = new Area(roundRectShape(stdRect, arc));

            Area leftHalf = new Area(new Rectangle2D.Float(stdRect.x, stdRect.y, stdRect.width / 2.0f, stdRect.height));
            // The right half starts one unit past the midpoint, so the two kept pieces overlap by
            // one unit and their union has no seam in the middle.
            Area rightHalf = new Area(new Rectangle2D.Float(stdRect.x + stdRect.width / 2.0f + 1, stdRect.y, stdRect.width / 2.0f, stdRect.height));

            if (side == Side.RIGHT) {
                outer.subtract(rightHalf);
                inner.subtract(leftHalf);
            } else if (side == Side.LEFT){
                outer.subtract(leftHalf);
                inner.subtract(rightHalf);
            }

            // A side other than LEFT or RIGHT skips both subtractions, so the union is the full
            // square rectangle.
            Area half = new Area(outer);
            half.add(inner);

            return half;
        }
    }

    protected static Shape createScaledSidedShape(Rectangle stdRect, Dimension arc, Side side, float zoom) {
        if (arc.width <= 0 && arc.height <= 0) {
            return scaledRectShape(stdRect, zoom);
        } else if (side == Side.BOTH){
            return scaledRoundRectShape(stdRect, arc, zoom);
        } else {
            Area outer = new Area(scaledRectShape(stdRect, zoom));
            Area inner = new Area(scaledRoundRectShape(stdRect, arc, zoom));

            Area leftHalf = new Area(new Rectangle2D.Float(stdRect.x / zoom, stdRect.y / zoom, stdRect.width / (2.0f * zoom), stdRect.height / zoom));
            Area rightHalf = new Area(new Rectangle2D.Float(stdRect.x / zoom + stdRect.width / (2.0f * zoom) + 1, stdRect.y / zoom, stdRect.width / (2.0f * zoom), stdRect.height / zoom));

            if (side == Side.RIGHT) {
                outer.subtract(rightHalf);
                inner.subtract(leftHalf);
            } else if (side == Side.LEFT){
                outer.subtract(leftHalf);
                inner.subtract(rightHalf);
            }

            Area half = new Area(outer);
            half.add(inner);

            return half;
        }
    }

    //
    // internal shape creation methods
    //

    protected static Shape rectangleShape(Rectangle r) {
        return new Rectangle2D.Float(r.x, r.y, r.width, r.height);
    }

    protected static Shape roundRectShape(Rectangle r, Dimension arc) {
        return new RoundRectangle2D.Float(r.x, r.y, r.width, r.height, arc.width, arc.height);
    }

    protected static Shape scaledRectShape(Rectangle r, float zoom) {
        // Every value is divided by zoom; zoom 2 turns (10, 10, 40, 20) into (5, 5, 20, 10).
        return new Rectangle2D.Float(r.x / zoom, r.y / zoom, r.width / zoom, r.height / zoom);
    }

    protected static Shape scaledRoundRectShape(Rectangle r, Dimension arc, float zoom) {
        // Only position and size are divided by zoom; the arc is passed through unchanged.
        return new RoundRectangle2D.Float(r.x / zoom, r.y / zoom, r.width / zoom, r.height / zoom, arc.width, arc.height);
    }

    //
    // border
    //

    protected static Shape createBorderShape(Rectangle border, Insets borderInsets, Dimension arc, Side side, float zoom) {
        if (arc.width <= 0 && arc.height <= 0) {
            return insetsShape(border, borderInsets, zoom);
        } else {
            return createBorderArea(border, borderInsets, arc, side, zoom);
        }
    }

    protected static Shape createBorderArea(Rectangle border, Insets borderInsets, Dimension arc, Side side, float zoom) {
        Area outside = new Area();
        // The inner edge of the ring is the border rectangle shrunk by its insets on every side.
        Rectangle inner = new Rectangle(border.x + borderInsets.left, border.y + borderInsets.top,
                border.width - borderInsets.left - borderInsets.right, border.height - borderInsets.top - borderInsets.bottom);
        // Each arc dimension shrinks by the larger inset on that axis, so the inner corners follow
        // the outer curve; arc 8x8 with insets of 1 gives 7x7. If both results drop to zero or
        // below, the hole gets square corners.
        Dimension arcDecreasedBy = new Dimension(arc.width - Math.max(borderInsets.left, borderInsets.right),
               arc.height - Math.max(borderInsets.top, borderInsets.bottom));

        outside.add(new Area(createScaledSidedShape(border, arc, side, zoom)));
        // Subtracting the inner shape leaves only the border band, with the same zoom and side
        // handling on both shapes.
        outside.subtract(new Area(createScaledSidedShape(inner, arcDecreasedBy, side, zoom)));

        return outside;
    }

    protected static Shape insetsShape(Rectangle r, Insets insets, float zoom) {
        Area area = new Area();

        // The four strips are top, left, right and bottom, with every value divided by zoom; the
        // Area union merges any overlap between them.
        area.add(new Area(new Rectangle2D.Float(r.x / zoom, r.y / zoom, r.width / zoom, insets.top / zoom)));
        area.add(new Area(new Rectangle2D.Float(r.x / zoom, r.y / zoom + insets.top / zoom, insets.left / zoom, r.height / zoom - insets.bottom / zoom)));
        area.add(new Area(new Rectangle2D.Float(r.x / zoom + r.width / zoom - insets.right / zoom, r.y / zoom + insets.top / zoom, insets.right / zoom, r.height / zoom - insets.bottom / zoom)));
        area.add(new Area(new Rectangle2D.Float(r.x / zoom, r.y / zoom + r.height / zoom - insets.bottom / zoom, r.width / zoom, insets.bottom / zoom)));

        return area;
    }

}
