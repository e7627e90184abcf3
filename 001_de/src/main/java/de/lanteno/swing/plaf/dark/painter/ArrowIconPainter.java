/*
 * Fills a triangular arrow pointing in one of four directions, centered on fixed coordinates or on
 * the middle of the painted area. The Size dimension is scaled once in the constructor. paint
 * asserts it runs on the event dispatch thread and builds the triangle into one Path2D held by the
 * instance, reset on every call, so an instance must not paint from two threads at once.
 * Antialiasing is switched on for the fill and then restored.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.ThreadChecks;
import de.lanteno.swing.async.DpiScaler;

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
    private Path2D arrowPath = new Path2D.Float();
    private double centerX;
    private double centerY;

    public ArrowIconPainter(Paint fillPaint, Size size, Direction direction) {
        this(fillPaint, size, direction, -1, -1);
    }

    public ArrowIconPainter(Paint fillPaint, Size size, Direction direction, int centerX, int centerY) {
        this.fillPaint = fillPaint;
        this.size = DpiScaler.scale(size.getDimension());
        this.direction = direction;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    @Override
    public void paint(Graphics2D g, Object comp, int w, int h) {
        ThreadChecks.assertEventDispatchThread();
        // Any negative stored center means the middle of the area, so width 20 gives cx 10; the
        // shorter constructor stores -1 for both.
        double cx = centerX >= 0 ? centerX : w * 0.5;
        double cy = centerY >= 0 ? centerY : h * 0.5;
        double sx = size.width * 0.5;
        double sy = size.height * 0.5;
        g.setPaint(fillPaint);
        Object oldAA = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        arrowPath.reset();
        if (direction==Direction.LEFT) {
            arrowPath.moveTo(cx+sx, cy-sy);
            arrowPath.lineTo(cx+sx, cy+sy);
            arrowPath.lineTo(cx-sx, cy);
        } else if (direction==Direction.RIGHT) {
            arrowPath.moveTo(cx-sx, cy-sy);
            arrowPath.lineTo(cx+sx, cy);
            arrowPath.lineTo(cx-sx, cy+sy);
        } else if (direction==Direction.UP) {
            // Vertical arrows swap the half extents, with sy spanning horizontally and sx
            // vertically. So MEDIUM, 7 by 8 before scaling, gives a LEFT or RIGHT arrow 7 wide and
            // 8 tall, and an UP or DOWN arrow 8 wide and 7 tall.
            arrowPath.moveTo(cx-sy, cy+sx);
            arrowPath.lineTo(cx, cy-sx);
            arrowPath.lineTo(cx+sy, cy+sx);
        } else if (direction==Direction.DOWN) {
            arrowPath.moveTo(cx-sy, cy-sx);
            arrowPath.lineTo(cx, cy+sx);
            arrowPath.lineTo(cx+sy, cy-sx);
        }
        arrowPath.closePath();
        g.fill(arrowPath);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAA);
    }

    public Direction getDirection() {
        return direction;
    }

    /**
     * Returns this so calls can be chained; the new direction takes effect on the next paint.
     */
    public ArrowIconPainter setDirection(Direction direction) {
        this.direction = direction;
        return this;
    }

    public enum Direction {
        LEFT, RIGHT, UP, DOWN;
    }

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
