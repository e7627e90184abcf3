/*
 * Strokes a two-segment check mark in a fixed color with antialiasing, restoring the previous hint
 * afterwards; one path object is reset and refilled on every paint.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.Painter;

public class CheckMarkPainter implements Painter {
    private final Color markColor;
    private Path2D checkPath = new Path2D.Float();

    public CheckMarkPainter(Color checkMarkColor) {
        this.markColor = checkMarkColor;
    }

    @Override
    public void paint(Graphics2D g, Object comp, int w, int h) {
        // Integer division floors the center, so width 15 gives 7. The mark spans 6 by 7 scaled
        // units from (x, y), which puts its horizontal middle on or near w / 2.
        double x = (w / 2) - DpiScaler.scale(3);
        double y = (h / 2) - DpiScaler.scale(3);
        Object oldAA = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        checkPath.reset();
        checkPath.moveTo(x, y + DpiScaler.scale(4));
        checkPath.lineTo(x + DpiScaler.scale(2), y + DpiScaler.scale(7));
        checkPath.lineTo(x + DpiScaler.scale(6), y);
        g.setPaint(markColor);
        g.draw(checkPath);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAA);
    }
}
