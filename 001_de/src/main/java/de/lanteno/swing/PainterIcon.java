/*
 * Adapts a Swing Painter to the Icon interface, using a fixed size from the constructor's
 * dimension that is reported as the icon size and handed to the painter on every paint.
 */
package de.lanteno.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.Painter;

public class PainterIcon implements Icon
{
    private final Painter<Component> painter;
    private final Dimension size;

    public PainterIcon(Painter<Component> painter, Dimension preferredSize)
    {
        this.painter = painter;
        this.size = preferredSize;

    }

    @Override
    public int getIconHeight()
    {
        return size.height;
    }

    @Override
    public int getIconWidth()
    {
        return size.width;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        Painter<Component> p = getPainter();
        // Painting is skipped when there is no painter or when the context is not a Graphics2D,
        // which the Painter call needs.
        if (p == null || !(g instanceof Graphics2D))
        {
            return;
        }
        // Works on a copy translated to x, y so the painter draws from 0, 0; disposing the copy in
        // finally leaves the caller's Graphics untouched.
        g = g.create();
        try
        {
            g.translate(x, y);
            painter.paint((Graphics2D) g, c, size.width, size.height);
            g.translate(-x, -y);
        }
        finally
        {
            g.dispose();
        }
    }

    public Painter<Component> getPainter()
    {
        return painter;
    }
}
