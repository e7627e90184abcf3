/*
 * Finds resources under a package path in the given class loader and loads them as images. SVG
 * files go to `SvgImages.renderSvg` with the requested size and tint, and other files go to
 * `ImageIO`, scaled only when a size is given. The icon methods all build on `loadImage`, wrapping
 * its result in an `ImageIcon`, grayed or with a badge drawn on a copy. Each returns null when the
 * resource is missing, which `loadImage` logs as a warning.
 */
package de.lanteno.swing;

import de.lanteno.base.IconProvider;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Images and icons shipped beside the classes of a package. A name without extension is looked
 * up as SVG (rendered at the requested size and tint), then as PNG.
 */
public class SwingIconProvider implements IconProvider {

    private static final Logger LOG = LoggerFactory.getLogger(SwingIconProvider.class);

    private final ClassLoader loader;
    private final String path;

    public SwingIconProvider(ClassLoader loader, String packageName) {
        this.loader = loader;
        // Package dots become path separators, so "de.lanteno.icons" looks under
        // "de/lanteno/icons".
        this.path = packageName.replace('.', '/');
    }

    private URL find(String resource) {
        // A dot after the first character counts as an extension and the name is used as given.
        // Otherwise "save" tries "save.svg" first and falls back to "save.png".
        if (resource.indexOf('.') > 0) {
            return loader.getResource(path + "/" + resource);
        }
        URL url = loader.getResource(path + "/" + resource + ".svg");
        return url != null ? url : loader.getResource(path + "/" + resource + ".png");
    }

    @Override
    public Image loadImage(String resource) {
        return loadImage(resource, null, null);
    }

    @Override
    public Image loadImage(String resource, Dimension dim, Color colorOverride) {
        URL url = find(resource);
        if (url == null) {
            LOG.warn("Image resource not found: {}/{}", path, resource);
            return null;
        }
        // Without a size both are 0; raster images are then returned unscaled.
        int w = dim == null ? 0 : dim.width;
        int h = dim == null ? 0 : dim.height;
        // The URL's suffix decides the loader, so an explicit "x.svg" is rendered as SVG too.
        if (url.getPath().endsWith(".svg")) {
            return SvgImages.renderSvg(url.toString(), w, h, colorOverride);
        }
        try {
            Image image = ImageIO.read(url);
            // `ImageIO.read` yields null when no reader handles the format, and that null is
            // returned without a warning. The color override affects only SVG.
            return image == null || dim == null ? image : image.getScaledInstance(w, h, Image.SCALE_SMOOTH);
        } catch (IOException e) {
            LOG.warn("Failed to read image {}", url, e);
            return null;
        }
    }

    @Override
    public ImageIcon loadImageIcon(String resource) {
        Image image = loadImage(resource);
        return image == null ? null : new ImageIcon(image);
    }

    @Override
    public ImageIcon loadIconResource(String resource) {
        return loadImageIcon(resource);
    }

    /** @param disabled whether to return the grayed form of the icon */
    @Override
    public ImageIcon loadImageIcon(String resource, boolean disabled) {
        ImageIcon icon = loadImageIcon(resource);
        // Only a found icon is grayed; otherwise the plain icon, or null, is returned.
        return icon == null || !disabled ? icon : new ImageIcon(GrayFilter.createDisabledImage(icon.getImage()));
    }

    @Override
    public Icon loadIcon(String resource, Dimension dim, Color colorOverride) {
        Image image = loadImage(resource, dim, colorOverride);
        return image == null ? null : new ImageIcon(image);
    }

    /** The icon with a round badge in its upper right corner showing the text. */
    @Override
    public Icon loadIconWithBadge(String resource, Dimension dim, Color badgeColor, String text, Color textColor) {
        Image image = loadImage(resource, dim, null);
        if (image == null) {
            return null;
        }
        // `getWidth` and `getHeight` report -1 for an image whose size is not yet known; at least
        // 1 keeps the `BufferedImage` constructor from failing.
        int w = Math.max(1, image.getWidth(null));
        int h = Math.max(1, image.getHeight(null));
        BufferedImage badged = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = badged.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.drawImage(image, 0, 0, null);
            // The badge is half the icon's height, at least 6 pixels: a 32-pixel icon gets a
            // 16-pixel circle whose right edge touches the icon's right edge.
            int d = Math.max(6, h / 2);
            g.setColor(badgeColor);
            g.fillOval(w - d, 0, d, d);
            if (text != null && !text.isEmpty()) {
                g.setColor(textColor);
                // The font is 70% of the badge's diameter. Text 8 wide on a 16 badge starts at
                // w-16+4, centred; the baseline formula centres the ascent vertically.
                g.setFont(g.getFont().deriveFont(Font.BOLD, d * 0.7f));
                int tw = g.getFontMetrics().stringWidth(text);
                g.drawString(text, w - d + (d - tw) / 2, (d + g.getFontMetrics().getAscent()) / 2 - 1);
            }
        } finally {
            // Releases the graphics context even when drawing throws.
            g.dispose();
        }
        return new ImageIcon(badged);
    }
}
