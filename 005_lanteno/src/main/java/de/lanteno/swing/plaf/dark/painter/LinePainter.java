/*
 * Draws one line with a fixed paint, either down the left edge or across the top edge of the
 * painted area. The caller's paint is restored afterwards.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.ThreadChecks;

import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.Painter;

/**
 * A simple, unscaled line painter.
 */
public class LinePainter implements Painter<Object>
{
    private final Paint linePaint;
    private final Direction direction;

    public enum Direction
    {
        VERTICAL, HORIZONTAL
    }

    public LinePainter(Paint linePaint, Direction direction)
    {
        this.linePaint = linePaint;
        this.direction = direction;
    }

    @Override
    public void paint(Graphics2D g, Object object, int width, int height)
    {
        ThreadChecks.assertEventDispatchThread();
        Paint p = g.getPaint();
        g.setPaint(linePaint);
        // Both lines start at the origin. A null direction matches neither branch, so nothing is
        // drawn, but the paint is still restored.
        if (direction == Direction.VERTICAL)
        {
            g.drawLine(0, 0, 0, height);
        }
        else if (direction == Direction.HORIZONTAL)
        {
            g.drawLine(0, 0, width, 0);
        }
        g.setPaint(p);
    }
}
