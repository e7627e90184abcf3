/*
 * Draws a one-pixel translucent white line along the bottom of a tabbed pane's tab area. paint
 * casts the target to JComponent and forwards to paintBottomLine.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.Theme;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.Painter;

public class TabbedPaneTabAreaPainter implements Painter
{
    public void paintBottomLine(Graphics2D g, JComponent c, int w, int h)
    {
        g.setColor(Theme.WHITE_50);
        // Fills the last pixel row, y = h - 1, across the full width.
        g.fill(new Rectangle2D.Float(0, h - 1, w, 1));
    }

    @Override
    public void paint(Graphics2D g, Object o, int w, int h)
    {
        paintBottomLine(g, (JComponent) o, w, h);
    }
}
