/*
 * Draws a one-pixel line along the top or left edge in a fixed paint, on the event dispatch
 * thread, and restores the previous paint afterwards.
 */
package de.lanteno.swing.plaf.dark.painter;

import javax.swing.Painter;

import de.lanteno.swing.EdtChecks;

import java.awt.Graphics2D;
import java.awt.Paint;

public class LinePainter implements Painter {
    private final Paint linePaint;
    private final Direction direction;

    public LinePainter(Paint linePaint, Direction direction) {
        this.linePaint = linePaint;
        this.direction = direction;
    }

    public void paint(Graphics2D g, Object object, int width, int height) {
        EdtChecks.assertEdt();
        Paint old = g.getPaint();
        g.setPaint(linePaint);
        // A vertical line runs down x 0 and a horizontal one along y 0; a null direction draws
        // nothing.
        if (direction == Direction.VERTICAL) {
            g.drawLine(0, 0, 0, height);
        } else if (direction == Direction.HORIZONTAL) {
            g.drawLine(0, 0, width, 0);
        }
        g.setPaint(old);
    }

    public enum Direction {
        HORIZONTAL, VERTICAL;
    }
}
