/*
 * Paints a 17 by 17 antialiased filled circle with a 9 by 3 bar centered on it, choosing lighter
 * gray shades for both when created with dark set.
 */
package de.lanteno.swing.icon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Round button icon with a horizontal bar in its center.
 */
public class ButtonIcon implements Icon {

    private final boolean dark;

    public ButtonIcon(boolean dark) {
        this.dark = dark;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        final Graphics2D g2d = (Graphics2D) g;
        g2d.setColor(Color.GREEN);

        final Object oldHint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        final int w = getIconWidth();
        final int h = getIconHeight();

        g2d.setPaint(dark ? new Color(94, 94, 94) : new Color(70, 70, 70));
        g2d.fillOval(x, y, w, h);

        final int iconWidth = 9;
        final int iconHeight = 3;
        g2d.setPaint(dark ? new Color(214, 214, 214) : new Color(187, 187, 187));
        // The bar offset is the halved leftover space: (17 - 9) / 2 = 4 across and (17 - 3) / 2 =
        // 7 down, with integer division rounding down.
        g2d.fillRect(x + (w - iconWidth) / 2, y + (h - iconHeight) / 2, iconWidth, iconHeight);
        // Puts back the previous antialiasing hint for later drawing on the same Graphics.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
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
