/*
 * Paints a thumbnail image stretched to the component's size and, when switched on, a time label
 * in a rounded dark box at the bottom-right corner. The label text is formatted once in the
 * constructor, and the preferred size is the image's own size.
 */
package de.lanteno.mediatool.browse;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import de.lanteno.media.av.time.FormattableTime;

class ThumbnailOverlay extends JComponent {

    public static final int MARGIN = 0;
    public static final int CORNER_RADIUS = 2;
    /**
     * Black at 70 percent opacity, used for the label box and for transparent image pixels.
     */
    public static final Color BACKGROUND_COLOR = new Color(0, 0, 0, 0.7f);
    public static final Color FOREGROUND_COLOR = new Color(200, 200, 200);

    private final BufferedImage image;
    private boolean labelVisible = false;
    private final String label;

    ThumbnailOverlay(BufferedImage image, FormattableTime labelSource, boolean timebaseUnits) {
        this.image = image;
        label = labelSource.format(timebaseUnits);
        setBackground(BACKGROUND_COLOR);
        setForeground(FOREGROUND_COLOR);
    }

    public void setLabelVisible(boolean labelVisible) {
        this.labelVisible = labelVisible;
        this.repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // Bicubic interpolation smooths the stretch, and the background color fills transparent
        // pixels.
        g2.drawImage(image, 0, 0, this.getWidth(), this.getHeight(), this.getBackground(), null);
        if (labelVisible) {
            FontMetrics fm = g2.getFontMetrics(this.getFont());
            g2.setColor(this.getBackground());
            // Example: ascent 12 and label width 40 give a 44 by 16 box at (width - 44, height -
            // 16), since MARGIN is 0. The text starts 2 pixels in, with its baseline at y + 12,
            // leaving 4 pixels below for descenders.
            int ix = fm.getAscent();
            int iw = fm.stringWidth(label) + 4;
            int ih = ix + 4;
            int x = this.getWidth() - iw - MARGIN;
            int y = this.getHeight() - ih - MARGIN;
            g2.fillRoundRect(x, y, iw, ih, CORNER_RADIUS, CORNER_RADIUS);
            g2.setColor(this.getForeground());
            g2.drawString(
                label,
                x + 2,
                y + ix
            );
        }
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(image.getWidth(), image.getHeight());
    }
}
