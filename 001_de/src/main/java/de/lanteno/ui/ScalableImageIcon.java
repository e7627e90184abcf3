/*
 * The image and the completeness flag can change at any time; paintIcon reads both each time it
 * paints, so a change shows at the next repaint. The width and height come from the image itself,
 * and AWT reports -1 while they are not yet known.
 */
package de.lanteno.ui;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Icon that paints its image scaled into the painting component's inner area, centred, with the
 * image's aspect ratio kept when asked for. An incomplete image (a stand-in until the real one is
 * loaded) is painted half transparent. The reported size is the image's own size.
 */
public class ScalableImageIcon implements Icon {

    private final boolean keepAspectRatio;
    private Image image;
    private boolean complete = true;

    public ScalableImageIcon(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (image == null) {
            return;
        }
        int iw = getIconWidth();
        int ih = getIconHeight();
        int left = x, top = y, w = iw, h = ih;
        // Scales into the component only when there is a component and the image size is known.
        // Otherwise the image is drawn at x,y at its own size.
        if (c != null && iw > 0 && ih > 0) {
            Insets in = c instanceof JComponent ? ((JComponent) c).getInsets() : new Insets(0, 0, 0, 0);
            int aw = c.getWidth() - in.left - in.right;
            int ah = c.getHeight() - in.top - in.bottom;
            if (aw > 0 && ah > 0) {
                w = aw;
                h = ah;
                // Example: a 200x100 image in a 50x50 inner area gives scale = min(0.25, 0.5) =
                // 0.25, so it is drawn 50x25, with top = in.top + (50 - 25) / 2 = in.top + 12.
                if (keepAspectRatio) {
                    double scale = Math.min((double) aw / iw, (double) ah / ih);
                    w = (int) Math.round(iw * scale);
                    h = (int) Math.round(ih * scale);
                }
                left = in.left + (aw - w) / 2;
                top = in.top + (ah - h) / 2;
            }
        }
        // Draws on a copy of the graphics so that the interpolation hint and the half-transparent
        // composite do not reach the caller's later painting. The finally disposes the copy.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            if (!complete) {
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            }
            g2.drawImage(image, left, top, w, h, null);
        } finally {
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth() {
        return image == null ? 0 : image.getWidth(null);
    }

    @Override
    public int getIconHeight() {
        return image == null ? 0 : image.getHeight(null);
    }
}
