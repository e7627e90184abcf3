/*
 * Renders an SVG resource once at construction, through SvgRenderer, into a BufferedImage. Each
 * OverlaySpec's SVG is then drawn on top of it at the origin, and the result is served as a Swing
 * Icon. The icon's size is whatever size the rendered base image came out with, not necessarily
 * the width and height requested. The image is wrapped by SvgImages.wrapMultiResolution together
 * with a supplier that repeats the same rendering and overlay steps at twice that size.
 */
package de.lanteno.swing;

import de.lanteno.swing.svg.SvgRenderer;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance of this class represents an SVG icon image.
 */
public class SvgIcon extends UserAgentAdapter implements Icon {

    private static final Logger logger = LoggerFactory.getLogger(SvgIcon.class);

    protected final int width;
    protected final int height;
    protected        Image image;

    public SvgIcon(final String svgUri) {
        // A width and height of zero are passed on to SvgRenderer as they are.
        this(svgUri, 0, 0);
    }

    public SvgIcon(final String svgUri, final int width, final int height) {
        // The null argument selects the Color overload, so the factor becomes 1.0f and no override
        // color is used.
        this(svgUri, width, height, null);
    }

    public SvgIcon(final String svgUri, final int width, final int height, float factor) {
        this(svgUri, width, height, factor, null);
    }

    public SvgIcon(final String svgUri, final int width, final int height, Color overrideColor) {
        this(svgUri, width, height, 1.0f, overrideColor, new OverlaySpec[]{});
    }

    public SvgIcon(final String svgUri, final int width, final int height, float factor, Color overrideColor) {
        this(svgUri, width, height, factor, overrideColor, new OverlaySpec[]{});
    }

    public SvgIcon(final String svgUri, final int width, final int height, float factor, Color overrideColor, OverlaySpec... overlays) {
        final TranscoderInput transcoderInput = new TranscoderInput(svgUri);
        final BufferedImage bufferedImage = SvgRenderer.renderSvg(transcoderInput, width, height, factor, overrideColor);
        // The lambda below doubles these fields, not the requested width and height.
        this.width = bufferedImage.getWidth(null);
        this.height = bufferedImage.getHeight(null);
        if (overlays.length > 0) {
            final Graphics2D graphics = bufferedImage.createGraphics();
            for (OverlaySpec overlay : overlays) {
                final TranscoderInput overlayTranscoderInput = new TranscoderInput(overlay.source);
                // Each overlay is rendered with the requested width and height and the same
                // factor, but in its own color, and is drawn unscaled at the top-left corner.
                final BufferedImage overlayImage = SvgRenderer.renderSvg(overlayTranscoderInput, width, height, factor, overlay.color);
                graphics.drawImage(overlayImage, null, 0, 0);
            }
            graphics.dispose();
        }
        // For a base rendered at 16 by 16, the supplier builds a 32 by 32 image from the same
        // transcoder input, factor and override color. Each overlay is also rendered at 32 by 32.
        this.image = SvgImages.wrapMultiResolution(bufferedImage, () -> {
            // The base and the overlays below use twice the rendered size.
            BufferedImage bufferedImage2x = SvgRenderer.renderSvg(transcoderInput, this.width * 2, this.height * 2, factor, overrideColor);
            if (overlays.length > 0) {
                final Graphics2D graphics2x = bufferedImage2x.createGraphics();
                for (OverlaySpec overlay : overlays) {
                    final TranscoderInput overlayTranscoderInput = new TranscoderInput(overlay.source);
                    final BufferedImage overlayImage = SvgRenderer.renderSvg(overlayTranscoderInput, this.width * 2, this.height * 2, factor, overlay.color);
                    graphics2x.drawImage(overlayImage, null, 0, 0);
                }
                graphics2x.dispose();
            }
            return bufferedImage2x;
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
    public void paintIcon(final Component component, final Graphics g, final int x, final int y) {
        // Draws the wrapped image at its own size with no observer.
        g.drawImage(image, x, y, null);
    }


    /**
     * Reports the icon size as a Dimension.
     */
    public Dimension2D getViewportSize() {
        return new Dimension(width, height);
    }

}
