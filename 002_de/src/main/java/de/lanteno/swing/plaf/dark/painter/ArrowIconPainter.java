/*
 * Fills a solid triangular arrow with a fixed paint, pointing left, right, up or down. It is
 * placed either at the centre of the painted area or at a fixed origin. One Path2D instance is
 * reset and refilled on every paint call, and paint asserts it runs on the event dispatch thread.
 * setDirection returns the painter, so calls can be chained, and the next paint uses the new
 * direction.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.EdtChecks;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.Painter;

public class ArrowIconPainter implements Painter {
    private final Paint fillPaint;
    private final Dimension size;
    private Direction direction;
    private Path2D path = new Path2D.Float();
    /**
     * A negative origin means "use the centre of the area"; the short constructor passes -1 for
     * both.
     */
    private double originX;
    private double originY;

    public ArrowIconPainter(Paint pen, Size arrowSize, Direction direction) {
        this(pen, arrowSize, direction, -1, -1);
    }

    public ArrowIconPainter(Paint pen, Size arrowSize, Direction direction, int originX, int originY) {
        fillPaint = pen;
        size = arrowSize.getDimension();
        this.direction = direction;
        this.originX = originX;
        this.originY = originY;
    }

    @Override
    public void paint(Graphics2D g, Object object, int width, int height) {
        EdtChecks.assertEdt();
        // With originX of -1 and width 16, cx is 8.0.
        double cx = originX >= 0 ? originX : width * 0.5;
        double cy = originY >= 0 ? originY : height * 0.5;
        // Half-extents of the arrow; LARGE (8 by 9) gives sx 4.0 and sy 4.5.
        double sx = size.width * 0.5;
        double sy = size.height * 0.5;
        g.setPaint(fillPaint);
        Object h0 = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        path.reset();
        // Left and right lay the width along x. Up and down swap sx and sy so the same triangle is
        // turned a quarter turn. For UP with LARGE at (8, 8), the points are (3.5, 12), (8, 4) and
        // (12.5, 12).
        if (direction == Direction.LEFT) {
            path.moveTo(cx + sx, cy - sy);
            path.lineTo(cx + sx, cy + sy);
            path.lineTo(cx - sx, cy);
        } else if (direction == Direction.RIGHT) {
            path.moveTo(cx - sx, cy - sy);
            path.lineTo(cx + sx, cy);
            path.lineTo(cx - sx, cy + sy);
        } else if (direction == Direction.UP) {
            path.moveTo(cx - sy, cy + sx);
            path.lineTo(cx, cy - sx);
            path.lineTo(cx + sy, cy + sx);
        } else if (direction == Direction.DOWN) {
            path.moveTo(cx - sy, cy - sx);
            path.lineTo(cx, cy + sx);
            path.lineTo(cx + sy, cy - sx);
        }

        path.closePath();
        g.fill(path);
        // Puts the caller's antialiasing hint back, so turning it on for the arrow does not leak
        // into later drawing.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, h0);
    }

    public Direction getDirection() {
        return direction;
    }

    public ArrowIconPainter setDirection(Direction direction) {
        this.direction = direction;
        return this;
    }

    public enum Direction {
        LEFT, RIGHT, UP, DOWN;
    }

    /**
     * Arrow extents in pixels, width along the pointing axis and height across it.
     */
    public enum Size {
        MEDIUM(7, 8),
        LARGE(8, 9);

        private final Dimension dimension;

        Size(int width, int height) {
            dimension = new Dimension(width, height);
        }

        public Dimension getDimension() {
            return dimension;
        }
    }
}
