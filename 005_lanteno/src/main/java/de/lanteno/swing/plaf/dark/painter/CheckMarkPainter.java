/*
 * Strokes an antialiased two-segment check mark in the given colour, placed around the centre of
 * the painted area with scaled offsets. It reuses one path and restores the antialiasing hint
 * afterwards.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.util.ScaleUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.Painter;

/**
 * Draw a check mark at center.
 */
public class CheckMarkPainter implements Painter<Object>
{
    private final Color color;
    private final Path2D path = new Path2D.Float();

    public CheckMarkPainter(Color color)
    {
        this.color = color;
    }

    @Override
    public void paint(Graphics2D g, Object object, int width, int height)
    {
        // The origin sits 3 scaled units left of and above the centre. At scale 1 in a 20x20 area
        // this is (7,7), which gives the points (7,11), (9,14) and (13,7).
        double x = ((width / 2.0) - ScaleUtils.scale(3));
        double y = ((height / 2.0) - ScaleUtils.scale(3));

        Object ha = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        path.reset();
        path.moveTo(x, ScaleUtils.scale(4) + y);
        path.lineTo(x + ScaleUtils.scale(2), ScaleUtils.scale(7) + y);
        path.lineTo(x + ScaleUtils.scale(6), y);

        g.setPaint(color);
        // The mark is drawn, not filled, so its thickness is whatever stroke the Graphics already
        // carries.
        g.draw(path);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, ha);
    }
}
