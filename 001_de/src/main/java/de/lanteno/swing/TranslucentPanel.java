/*
 * Non-opaque panel that paints its background color, with a separately set alpha, as an
 * antialiased rounded rectangle filling the panel.
 */
package de.lanteno.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

class TranslucentPanel extends JPanel {

    private int alpha = 0;

    TranslucentPanel() {
        setOpaque(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (g instanceof Graphics2D) {
            Graphics2D g2d = (Graphics2D) g;

            Color bg = getBackground();
            // Alpha starts at 0, so nothing visible is drawn until setAlpha is called; the
            // background color's own alpha is ignored.
            g2d.setPaint(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), alpha));
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
        }
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

}
