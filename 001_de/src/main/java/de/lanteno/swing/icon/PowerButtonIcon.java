/*
 * Paints a 17 by 17 circular button with a horizontal bar centered on it. The dark flag selects
 * lighter shades for both the circle and the bar.
 */
package de.lanteno.swing.icon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

public class PowerButtonIcon implements Icon {

    private final boolean dark;

    public PowerButtonIcon(boolean dark) {
        this.dark = dark;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D)g;
        g2.setColor(Color.GREEN);
        Object hint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getIconWidth();
        int h = getIconHeight();
        g2.setPaint(dark ? new Color(0x5E, 0x5E, 0x5E) : new Color(0x46, 0x46, 0x46));
        g2.fillOval(x, y, w, h);

        int iw = 9;
        int ih = 3;
        g2.setPaint(dark ? new Color(0xD6, 0xD6, 0xD6) : new Color(0xBB, 0xBB, 0xBB));
        // Centering uses integer division: (17 - 9) / 2 = 4 and (17 - 3) / 2 = 7, so the 9 by 3
        // bar starts at x + 4, y + 7.
        g2.fillRect(x + (w - iw) / 2, y + (h - ih) / 2, iw, ih);
        // Restores the antialiasing hint that was read before drawing.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
    }

    @Override
    public int getIconWidth() {
        return 17;
    }

    @Override
    public int getIconHeight() {
        return 17;
    }
}
