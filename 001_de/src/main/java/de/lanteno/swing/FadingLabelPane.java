/*
 * Paints a JLabel that is never added as a child and takes all its sizes from that label. When
 * given less than the preferred width, it fades out the right edge. Text that does not fit is cut
 * off by this component's bounds and hidden under a gradient, not shortened by the label.
 */
package de.lanteno.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JLabel;

class FadingLabelPane extends JComponent {
    static final int FADE_WIDTH = 10;
    private final JLabel label;

    FadingLabelPane(JLabel label) {
        this.label = label;

        final Dimension d = getPreferredSize();
        label.setBounds(0, 0, d.width, d.height);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        final int width = getWidth();
        final int height = getHeight();

        final Graphics2D g = (Graphics2D) graphics;

        final Color bg = getBackground();
        g.setColor(bg);
        g.fillRect(0, 0, width, height);

        g.setColor(getForeground());

        final Dimension d = getPreferredSize();
        // Giving the label at least its preferred size keeps the label from shortening the text
        // itself.
        label.setBounds(0, 0, Math.max(d.width, width), Math.max(d.height, height));

        label.paint(graphics);

        // Example: preferred width 120, width 80, minimum 15 gives xOffset max(15, 70) = 70, so a
        // 10 px gradient from transparent to the background covers x 70 to 80. The fade never
        // starts left of the minimum width.
        if (width < d.width - 1) {
            final int xOffset = Math.max(getMinimumSize().width, width - FADE_WIDTH);
            final int fadeWidth = width - xOffset;
            g.setPaint(new GradientPaint(xOffset, 0, new Color(bg.getRed(), bg.getGreen(),
                    bg.getBlue(), 0), xOffset + fadeWidth, 0, bg));
            g.fillRect(xOffset, 0, fadeWidth, height);
        }

        super.paintComponent(graphics);
    }

    @Override
    public Dimension getPreferredSize() {
        return label.getPreferredSize();
    }

    @Override
    public Dimension getMinimumSize() {
        return label.getMinimumSize();
    }

    @Override
    public Dimension getMaximumSize() {
        return label.getMaximumSize();
    }
}
