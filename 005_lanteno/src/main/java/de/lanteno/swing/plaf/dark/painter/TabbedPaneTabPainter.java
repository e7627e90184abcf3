/*
 * Paints one tab in three steps: a solid fill in the given colour, then a bottom line, then a
 * short vertical divider at the right edge. The bottom line is one pixel of translucent white for
 * NORMAL and two scaled pixels of accent blue for SELECTED. paint casts the target to JComponent
 * and forwards to paintTab.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.Theme;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.Painter;

public class TabbedPaneTabPainter implements Painter
{
    public enum State
    {
        NORMAL, SELECTED
    }

    /**
     * The scaled gap kept above and below the right divider, computed once when the class loads.
     */
    public static final int EDGE_INSET = DpiScaler.scale(4);
    private final State state;
    private final Color fillColor;

    public TabbedPaneTabPainter(State state, Color fillColor)
    {
        this.state = state;
        this.fillColor = fillColor;
    }

    public void paintTab(Graphics2D g, JComponent c, int w, int h)
    {
        Rectangle r = new Rectangle(0, 0, w, h);

        g.setPaint(fillColor);
        g.fill(r);

        // A null state matches neither branch, so the tab gets no bottom line but still gets the
        // divider.
        if (state == State.NORMAL)
        {
            g.setColor(Theme.WHITE_50);
            g.fill(new Rectangle2D.Float(0, h - 1, w, 1));
        }
        else if (state == State.SELECTED)
        {
            g.setColor(Theme.ACCENT_BLUE);
            g.fill(new Rectangle2D.Float(0, h - DpiScaler.scale(2), w, DpiScaler.scale(2)));
        }

        g.setColor(Theme.WHITE_50);
        // The divider sits at x = w - 1 and runs from EDGE_INSET down to one pixel more than
        // EDGE_INSET above the bottom. At scale 1 with h 30, it starts at y 4 and is 21 pixels
        // long.
        g.fill(new Rectangle2D.Float(w - 1, EDGE_INSET, 1, h - EDGE_INSET * 2 - 1));
    }

    @Override
    public void paint(Graphics2D g, Object o, int w, int h)
    {
        paintTab(g, (JComponent) o, w, h);
    }
}
