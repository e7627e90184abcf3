/*
 * Draws one line in the given paint, then restores the previous paint. HORIZONTAL runs along the
 * top edge from x 0 to width, and VERTICAL along the left edge from y 0 to height; a null
 * direction draws nothing. paint asserts it runs on the event dispatch thread.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.ThreadChecks;

import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.Painter;

public class LinePainter implements Painter<Object> {
    public enum Direction {
        VERTICAL, HORIZONTAL
    }

    private final Paint linePaint;
    private final Direction direction;

    public LinePainter(Paint linePaint, Direction horizontal) {
        this.linePaint = linePaint;
        this.direction = horizontal;
    }

    @Override
    public void paint(Graphics2D g, Object component, int width, int height) {
        ThreadChecks.assertEventDispatchThread();
        Paint oldPaint = g.getPaint();
        g.setPaint(linePaint);
        if (direction == Direction.VERTICAL) {
            g.drawLine(0, 0, 0, height);
        }
        else if (direction == Direction.HORIZONTAL) {
            g.drawLine(0, 0, width, 0);
        }
        g.setPaint(oldPaint);
    }

}
