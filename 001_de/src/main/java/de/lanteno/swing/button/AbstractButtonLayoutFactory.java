/*
 * Geometry helpers for ButtonLayoutFactory implementations that build button outlines as AWT
 * shapes from bounds, corner arcs and insets. createShape and createSideShape give a fill outline
 * that is square when both arc dimensions are 0 or less and rounded otherwise; createSideShape can
 * round only one half. createBorderShape picks between a ring cut from two such outlines and a
 * frame of four inset strips. copyInsets and copyDimension return fresh objects, so subclasses can
 * adjust values without changing the caller's.
 */
package de.lanteno.swing.button;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

public abstract class AbstractButtonLayoutFactory implements ButtonLayoutFactory {
    
    protected Insets copyInsets(Insets insets) {
        return new Insets(insets.top, insets.left, insets.bottom, insets.right);
    }
    
    protected Dimension copyDimension(Dimension dimension) {
        return new Dimension(dimension.width, dimension.height);
    }

    protected static Shape createShape(Rectangle bounds, Dimension arc) {
        // Only when both arc dimensions are 0 or below is the result a plain rectangle; an arc of
        // (0, 6) still yields a round rectangle.
        if (arc.width <= 0 && arc.height <= 0) {
            return createRectangle(bounds);
        } else {
            return createRoundRectangle(bounds, arc);
        }
    }

    protected static Shape createSideShape(Rectangle bounds, Dimension arc, Side side) {

        if (arc.width <= 0 && arc.height <= 0) {
            return createRectangle(bounds);
        } else {

            if (side == Side.BOTH)
                return createRoundRectangle(bounds, arc);

            // square corners on one half, rounded corners on the other half
            Area rectangle = new Area(createRectangle(bounds));
            Area roundRectangle = new Area(createRoundRectangle(bounds, arc));
            Area left = new Area(new Rectangle2D.Float(bounds.x, bounds.y, bounds.width / 2, bounds.height));
            Area right = new Area(new Rectangle2D.Float(bounds.x + bounds.width / 2 + 1, bounds.y, bounds.width / 2, bounds.height));

            // For RIGHT, the square shape keeps only its left half and the round shape only its
            // right half, so their union is rounded on the right; LEFT is the reverse. With bounds
            // of width 100 at x = 0, the left strip covers 0..50 and the right strip starts at 51.
            if (side == Side.RIGHT) {
                rectangle.subtract(right);
                roundRectangle.subtract(left);
            } else if (side == Side.LEFT) {
                rectangle.subtract(left);
                roundRectangle.subtract(right);
            }

            Area shape = new Area(rectangle);
            shape.add(roundRectangle);

            return shape;
        }
    }
    
    protected static Shape createRectangle(Rectangle bounds) {
        return new Rectangle2D.Float(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    protected static Shape createRoundRectangle(Rectangle bounds, Dimension arc) {
        return new RoundRectangle2D.Float(bounds.x, bounds.y, bounds.width, bounds.height, arc.width, arc.height);
    }

    protected static Shape createBorderShape(Rectangle outerBounds, Insets margin, Dimension corner, Side side) {
        // Zero or negative corners give the strip frame; anything else gives the ring from
        // createBorderArea, which also honours side.
        if (corner.width <= 0 && corner.height <= 0) {
            return createInsetRegion(outerBounds, margin);
        } else {
            return createBorderArea(outerBounds, margin, corner, side);
        }
    }

    protected static Shape createBorderArea(Rectangle outerBounds, Insets border, Dimension corner, Side side) {
        Area outer = new Area();
        // The ring is the outer outline minus the inner one, and the outer arc grows by the border
        // on both sides. Bounds (0, 0, 100, 40) with a border of 2 all round and a corner of 8×8
        // give inner bounds (2, 2, 96, 36) with an 8×8 arc and an outer arc of 12×12.
        Rectangle innerBounds = new Rectangle(
                outerBounds.x + border.left, outerBounds.y + border.top,
                outerBounds.width - border.left - border.right, outerBounds.height - border.top - border.bottom);
        outer.add(new Area(createSideShape(outerBounds, new Dimension(corner.width + border.left + border.right, corner.height + border.top + border.bottom), side)));
        outer.subtract(new Area(createSideShape(innerBounds, corner, side)));

        return outer;
    }

    protected static Shape createInsetRegion(Rectangle bounds, Insets insets) {
        // A square frame built as the union of top, left, right and bottom strips, each as thick
        // as the matching inset; Area merges the overlapping corners.
        Area area = new Area();
        // top
        area.add(new Area(new Rectangle2D.Float(bounds.x, bounds.y, bounds.width, insets.top)));
        // left
        area.add(new Area(new Rectangle2D.Float(bounds.x, bounds.y + insets.top, insets.left, bounds.height - insets.bottom)));
        // right
        area.add(new Area(new Rectangle2D.Float(bounds.x + bounds.width - insets.right, bounds.y + insets.top, insets.right, bounds.height - insets.bottom)));
        // bottom
        area.add(new Area(new Rectangle2D.Float(bounds.x, bounds.y + bounds.height - insets.bottom, bounds.width, insets.bottom)));
        return area;
    }
}
