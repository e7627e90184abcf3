/*
 * Paints a filled, antialiased downward triangle 6 pixels wide and 4 high, in the UI color read
 * once from the "text" key at construction.
 */
package de.lanteno.swing.icon;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Small downward pointing triangle painted in the text color.
 */
public class ArrowIcon implements Icon {

    protected static final int WIDTH = 6;
    protected static final int HEIGHT = 4;

    /**
     * Reset and refilled on every paint rather than allocated anew.
     */
    private Path2D path = new Path2D.Float(); // to be reused in painting
    private Paint paint;

    public ArrowIcon() {
        paint = UIManager.getColor("text");
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        int width = WIDTH;
        int height = HEIGHT;
        Graphics2D g2 = (Graphics2D) g;
        g2.setPaint(paint);
        Object oldHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        path.reset();
        // With the constant size the corners are (x, y), (x + 3, y + 4) and (x + 6, y), so the tip
        // sits centered at the bottom.
        path.moveTo(x, y);
        path.lineTo(x + width / 2, y + height);
        path.lineTo(x + width, y);
        path.closePath();
        g2.fill(path);
        // Restores the caller's antialiasing hint so the shared Graphics is left as it was.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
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
