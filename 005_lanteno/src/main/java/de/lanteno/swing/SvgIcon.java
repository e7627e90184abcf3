/*
 * Renders an SVG once through SvgRenderer, optionally recoloured, and paints any overlay SVGs on
 * top. The reported size comes from the rendered image, not from the requested width and height. A
 * double-size rendering with the same overlays is supplied lazily through RetinaImages. paintIcon
 * draws the stored image at the given position unscaled.
 */
package de.lanteno.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.transcoder.TranscoderInput;

import de.lanteno.swing.svg.SvgRenderer;

public class SvgIcon extends UserAgentAdapter implements Icon {

    protected final int width;
    protected final int height;
    protected Image image;

    public SvgIcon(String imageUrl) {
        // Passes 0 for both sizes; the resulting size is whatever SvgRenderer produces for it.
        this(imageUrl, 0, 0);
    }

    public SvgIcon(String imageUrl, int width, int height) {
        this(imageUrl, width, height, null);
    }

    public SvgIcon(String imageUrl, int width, int height, float scale) {
        this(imageUrl, width, height, scale, null);
    }

    public SvgIcon(String imageUrl, int width, int height, Color recolor) {
        this(imageUrl, width, height, 1.0f, recolor, new SvgOverlay[0]);
    }

    public SvgIcon(String imageUrl, int width, int height, float scale, Color recolor) {
        this(imageUrl, width, height, scale, recolor, new SvgOverlay[0]);
    }

    public SvgIcon(String imageUrl, int width, int height, float scale, Color recolor, SvgOverlay... overlays) {
        final TranscoderInput input = new TranscoderInput(imageUrl);
        BufferedImage primaryImage = SvgRenderer.render(input, width, height, scale, recolor);
        // Overlays below render at the requested width and height, but the lazy variant uses these
        // measured values doubled, e.g. a 16x16 result gives a 32x32 retina image.
        this.width = primaryImage.getWidth(null);
        this.height = primaryImage.getHeight(null);

        if (overlays.length > 0) {
            Graphics2D g2 = primaryImage.createGraphics();
            for (SvgOverlay overlay : overlays) {
                // Overlays are drawn at 0,0 in array order, so later ones paint over earlier ones.
                g2.drawImage(SvgRenderer.render(new TranscoderInput(overlay.source), width, height, scale, overlay.tint), null, 0, 0);
            }
            g2.dispose();
        }

        // the double-size variant is only rendered when it is requested
        this.image = RetinaImages.lazyRetina(primaryImage, () -> {
            BufferedImage retinaImage = SvgRenderer.render(input, this.width * 2, this.height * 2, scale, recolor);
            if (overlays.length > 0) {
                Graphics2D g2 = retinaImage.createGraphics();
                for (SvgOverlay overlay : overlays) {
                    g2.drawImage(SvgRenderer.render(new TranscoderInput(overlay.source), this.width * 2, this.height * 2, scale, overlay.tint), null, 0, 0);
                }
                g2.dispose();
            }

            return retinaImage;
        });
    }


    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.drawImage(image, x, y, null);
    }

    public Dimension2D getViewportSize() {
        return new Dimension(width, height);
    }
}
