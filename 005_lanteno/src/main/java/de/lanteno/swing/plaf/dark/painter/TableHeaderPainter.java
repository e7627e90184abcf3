/*
 * Paints a table header cell in three parts. It fills the background, then draws a bottom line
 * Theme.INVERSE_SCALE thick in translucent white. Cells not at x 0 of their parent also get a left
 * divider inset by INSET at top and bottom.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.Theme;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.Painter;

public class TableHeaderPainter implements Painter
{
    public static final int INSET = 3;
    private final Color background;

    public TableHeaderPainter(Color background)
    {
        this.background = background;
    }

    public void paintHeader(Graphics2D g, JComponent c, int w, int h)
    {
        Rectangle r = new Rectangle(0, 0, w, h);
        g.setPaint(background);
        g.fill(r);

        g.setColor(Theme.WHITE_50);
        g.fill(new Rectangle2D.Float(0, h - Theme.INVERSE_SCALE, w, Theme.INVERSE_SCALE));

        // Only cells to the right of the first get a left divider, so the header's outer left edge
        // has none.
        if (c.getX() > 0)
        {
            // INSET is not scaled. With h 24 the divider starts at y 3 and is 18 pixels long.
            g.fill(new Rectangle2D.Float(0, INSET, Theme.INVERSE_SCALE, h - INSET * 2));
        }
    }

    @Override
    public void paint(Graphics2D g, Object o, int w, int h)
    {
        paintHeader(g, (JComponent) o, w, h);
    }
}
