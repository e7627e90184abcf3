/*
 * Paints a small filled triangle pointing down, as a 6 by 4 pixel Swing icon in the
 * look-and-feel's "text" color. Each paint rebuilds one reused path at the given position, fills
 * it with antialiasing, then puts the caller's antialias setting back.
 */
package de.lanteno.swing.f;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.Icon;
import javax.swing.UIManager;

public class ArrowDownIcon implements Icon {
    protected static final int WIDTH = 6;
    protected static final int HEIGHT = 4;

    /**
     * Reused across paints and reset at the start of each one, so it never holds more than the
     * current triangle.
     */
    private Path2D outline = new Path2D.Float();
    private Paint fill =  UIManager.getColor("text");

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        int width = WIDTH;
        int height = HEIGHT;
        Graphics2D g2d = (Graphics2D)g;

        g2d.setPaint(fill);
        // The Graphics belongs to the caller, so the old hint is saved here and restored after the
        // fill.
        Object oldAlias = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        outline.reset();
        // The triangle runs from top-left to bottom-centre to top-right; at x=10, y=20 that is
        // (10,20), (13,24), (16,20), with 6 / 2 giving the centre offset 3.
        outline.moveTo(x, y);
        outline.lineTo(x + width / 2, y + height);
        outline.lineTo(x + width, y);
        outline.closePath();

        g2d.fill(outline);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAlias);
    }

    @Override
    public int getIconWidth() {
        return WIDTH;
    }

    @Override
    public int getIconHeight() {
        return HEIGHT;
    }
}
