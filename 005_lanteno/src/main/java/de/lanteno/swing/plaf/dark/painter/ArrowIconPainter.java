/*
 * Fills a small antialiased triangle that points left, right, up or down. The size comes from a
 * scaled Size preset, and the triangle sits either at the centre of the painted area or at a fixed
 * point. The constructor scales the preset once. Each paint call rebuilds one reused path from the
 * current direction, fills it, and then puts back the caller's antialiasing hint. The direction
 * can be changed between paints through the chaining setter.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.ThreadChecks;
import de.lanteno.swing.util.ScaleUtils;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.Painter;

public class ArrowIconPainter implements Painter
{
    public enum Size
    {
        /**
         * The first component is the triangle's length along the direction it points and the
         * second is its width across that direction, both before scaling.
         */
        SMALL(new Dimension(6, 4)),
        REGULAR(new Dimension(8, 5));

        private final Dimension dimension;

        Size(Dimension dimension)
        {
            this.dimension = dimension;
        }

        public Dimension getDimension()
        {
            return dimension;
        }
    }

    public enum Direction
    {
        LEFT, RIGHT, UP, DOWN
    }

    private final Paint paint;
    private final Dimension size;
    private Direction direction;
    /**
     * Reset at the start of every paint and refilled, so no new shape is allocated per paint.
     */
    private Path2D path = new Path2D.Float();
    private double fixedX;
    private double fixedY;

    /**
     * Create a centered triangle with the given paint, dimension and direction.
     *
     * @param paint the paint
     * @param size the dimension
     * @param direction the direction
     */
    public ArrowIconPainter(Paint paint, Size size, Direction direction)
    {
        // A value of -1 for both coordinates makes paint fall back to the centre of whatever width
        // and height it is given.
        this(paint, size, direction, -1, -1);
    }

    /**
     * Create a triangle at the given position with the given paint, dimension and direction.
     *
     * @param paint the paint
     * @param size the dimension
     * @param direction the direction
     */
    public ArrowIconPainter(Paint paint, Size size, Direction direction, int fixedX, int fixedY)
    {
        this.paint = paint;
        this.size = ScaleUtils.scale(size.getDimension());
        this.direction = direction;
        this.fixedX = fixedX;
        this.fixedY = fixedY;
    }

    @Override
    public void paint(Graphics2D g, Object target, int width, int height)
    {
        ThreadChecks.assertEventDispatchThread();

        // A negative fixed coordinate means "centre"; 0 or more is used as given. For example,
        // fixedX -1 with width 20 gives x 10, while fixedX 0 pins the triangle to the left edge.
        double x = fixedX >= 0 ? fixedX : width * 0.5;
        double y = fixedY >= 0 ? fixedY : height * 0.5;
        // These are half extents. A REGULAR 8x5 preset left unchanged by scaling gives w 4 and h
        // 2.5. A RIGHT arrow centred at (10,10) then has corners (6,7.5), (14,10) and (6,12.5).
        double w = size.width * 0.5;
        double h = size.height * 0.5;

        g.setPaint(paint);
        // The saved hint is written back after the fill, so only this call draws with antialiasing
        // forced on.
        Object ha = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        path.reset();
        if (direction == Direction.LEFT)
        {
            path.moveTo(x + w, y - h);
            path.lineTo((x + w), (y + h));
            path.lineTo((x - w), y);
        }
        else if (direction == Direction.RIGHT)
        {
            path.moveTo((x - w), (y - h));
            path.lineTo((x + w), y);
            path.lineTo((x - w), (y + h));
        }
        else if (direction == Direction.UP)
        {
            // UP and DOWN swap the roles of w and h, turning the same triangle a quarter turn so
            // its length runs vertically.
            path.moveTo((x - h), (y + w));
            path.lineTo(x, (y - w));
            path.lineTo((x + h), (y + w));
        }
        else if (direction == Direction.DOWN)
        {
            path.moveTo((x - h), (y - w));
            path.lineTo(x, (y + w));
            path.lineTo((x + h), (y - w));
        }

        // A null direction matches no branch and leaves the path empty after reset, so the fill
        // draws nothing.
        path.closePath();
        g.fill(path);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, ha);
    }

    public Direction getDirection()
    {
        return direction;
    }

    /**
     * Returns this so calls can be chained; the new direction takes effect on the next paint.
     */
    public ArrowIconPainter setDirection(Direction direction)
    {
        this.direction = direction;
        return this;
    }
}
