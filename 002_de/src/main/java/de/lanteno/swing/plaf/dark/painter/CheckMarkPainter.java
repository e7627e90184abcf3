/*
 * Strokes an antialiased check mark with the graphics' current paint and stroke, inside a 6 by 7
 * box near the area centre.
 */
package de.lanteno.swing.plaf.dark.painter;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.Painter;

public class CheckMarkPainter implements Painter {
    private Path2D path = new Path2D.Float();

    @Override
    public void paint(Graphics2D g, Object object, int width, int height) {
        // Integer division happens before the subtraction; width 15 gives 7 - 3, so x is 4.
        double x = width / 2 - 3;
        double y = height / 2 - 3;
        Object h0 = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        path.reset();
        path.moveTo(x, y + 4);
        path.lineTo(x + 2, y + 7);
        path.lineTo(x + 6, y);
        g.draw(path);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, h0);
    }
}
