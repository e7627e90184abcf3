/*
 * Paints a filled downward triangle, 6 by 4 pixels, in the look-and-feel text color.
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

public class ArrowDownIcon implements Icon {

    protected static final int ARROW_WIDTH = 6;
    protected static final int ARROW_HEIGHT = 4;

    /**
     * A single path is reset and refilled on every paint instead of being allocated anew.
     */
    private Path2D arrowPath = new Path2D.Float();

    /**
     * Read from UIManager once per instance, so later changes to that entry do not reach an
     * existing icon.
     */
    private Paint paint = UIManager.getColor("text");

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        int w = ARROW_WIDTH;
        int h = ARROW_HEIGHT;
        Graphics2D g2 = (Graphics2D) g;
        g2.setPaint(paint);
        // The previous hint is saved and restored after filling, so the Graphics is left as it was
        // found.
        Object hint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        arrowPath.reset();
        arrowPath.moveTo(x, y);
        // The tip sits at half the width, rounded down: at x 10, y 5 the corners are (10,5),
        // (13,9) and (16,5).
        arrowPath.lineTo(x + w / 2, y + h);
        arrowPath.lineTo(x + w, y);
        arrowPath.closePath();
        g2.fill(arrowPath);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
    }

    @Override
    public int getIconWidth() {
        return ARROW_WIDTH;
    }

    @Override
    public int getIconHeight() {
        return ARROW_HEIGHT;
    }
}
