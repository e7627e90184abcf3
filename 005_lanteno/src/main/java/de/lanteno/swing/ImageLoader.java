package de.lanteno.swing;

import de.lanteno.base.ImageProvider;
import de.lanteno.base.Images;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jdesktop.swingx.icon.EmptyIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for loading and caching of static image resources.
 *
 * Requires following directory structure (relative to class path root):
 *
 * {basePath} - name of this folder must be passed into the constructor.
 * +
 * |- gif - contains .gif images that are in use
 * |- png - contains .png images as well as increased resolution @2x.png where applicable
 * |- svg - contains .svg images that are in use
 * |- icons - contains .png images loaded as plain images
 */
public class ImageLoader implements ImageProvider {

    private static Logger logger = LoggerFactory.getLogger(Images.class);

    private ClassLoader classLoader;
    /**
     * All four caches hold their keys weakly, so the garbage collector may drop an entry at any
     * time and the next request loads the resource again.
     */
    private Map<String, Image> imageCache = new WeakHashMap<>();
    private Map<String, ImageIcon> iconCache = new WeakHashMap<>();
    private Map<String, SvgIcon> svgIconCache = new WeakHashMap<>();
    private Map<String, Image> svgImageCache = new WeakHashMap<>();
    private String basePath;

    public ImageLoader(ClassLoader classLoader, String basePath) {
        this.classLoader = classLoader;
        // A package-style base name becomes a resource path, e.g. "a.b" is looked up as "a/b/...".
        this.basePath = basePath.replace('.', '/');
    }

    private URL gifResource(String name) {
        return findResource(basePath + "/gif/" + name + ".gif");
    }

    private URL pngResource(String name) {
        return findResource(basePath + "/png/" + name + ".png");
    }

    private URL iconResource(String name) {
        return findResource(basePath + "/icons/" + name + ".png");
    }

    private URL svgResource(String name) {
        return findResource(basePath + "/svg/" + name + ".svg");
    }

    private URL findResource(String path) {
        try {
            // getResources lists every match in class path search order, so a resource later on
            // the class path can replace one with the same path.
            List<URL> resources = Collections.list(classLoader.getResources(path));
            // A missing resource yields null, and each caller passes that on to its loader.
            if (resources.isEmpty()) {
                return null;
            }

            // the resource must be the last found on the classpath to overwrite those found before
            return resources.get(resources.size() - 1);

        } catch (IOException ex) {
            // A read failure is logged and treated like a missing resource.
            logger.error("Failed to open image resource: {}", path, ex);
        }

        return null;
    }

    @Override
    public Image loadImage(String key) {
        // Only successful reads are cached, so a name that failed is tried again on the next call.
        if (this.imageCache.containsKey(key)) {
            return this.imageCache.get(key);
        }

        try {
            BufferedImage img = ImageIO.read(iconResource(key));
            this.imageCache.put(key, img);

            return img;
        }
        catch (IOException | IllegalArgumentException e) {
            logger.warn("error retrieving image for key " + key, e);
        }

        return null;
    }

    /**
     * Loads a .gif icon from the gif directory.
     *
     * @param key the identifier in gif resources, e.g. "en_app" for "en_app.gif"
     * @return the icon.
     */
    @Override
    public ImageIcon loadIcon(String key) {
        if (this.iconCache.containsKey(key)) {
            return this.iconCache.get(key);
        }

        ImageIcon icon = new ImageIcon(gifResource(key));
        this.iconCache.put(key, icon);

        return icon;
    }

    /**
     * Loads an icon from a .png source in the png directory without looking for higher resolution counterparts.
     *
     * @param key the icon name
     * @return an image icon.
     */
    @Override
    public ImageIcon getIcon(String key) {
        return getIcon(key, false);
    }

    /**
     * Retrieves a .png icon from the png resources directory.
     * Looks for higher resolution counterparts and returns them.
     * E. g. Loads "put.png" and "put@2x.png" if requested.
     *
     * @param key The filename of the icon
     * @param loadRetina whether to fetch higher resolution counter parts, named after its identifier and suffix "@2x" (optional)
     * @return The loaded icon
     */
    @Override
    public ImageIcon getIcon(String key, boolean loadRetina) {
        if (this.iconCache.containsKey(key)) {
            return this.iconCache.get(key);
        }

        // The base image is built at zoom 1.0. With loadRetina the zoom 2.0 variant is built only
        // when the lazy image asks for it.
        ImageIcon icon = new ImageIcon(scaledImage(key, 1.0f, loadRetina));
        if (loadRetina) {
            // creates a icon which lazily loads a retina image when needed
            icon = new ImageIcon(SvgRenderer.lazyRetina(icon.getImage(), () -> new ImageIcon(scaledImage(key, 2.0f, loadRetina)).getImage()));
        }

        // The key ignores loadRetina, so the first call for a key decides which variant later
        // calls get. The same map also holds loadIcon's .gif icons.
        this.iconCache.put(key, icon);

        return icon;
    }

    private Image scaledImage(String key, float zoom, boolean loadRetina) {
        if (loadRetina) {
            if (DpiScaler.scaleFactor() > 1.0f) {
                Image src = Toolkit.getDefaultToolkit().getImage(pngResource(key + "@2x"));
                // The @2x file holds twice the base pixels. At scale 1.5 and zoom 1 this gives 1.5
                // / 2 = 0.75, so a 32 px file is drawn at 24 px. At scale 2 and zoom 1 it gives
                // 1.0, and no resize is done.
                float factor = DpiScaler.scaleFactor() / (2.0f/zoom);
                if (factor != 1.0f) {
                    // Toolkit.getImage loads asynchronously. Wrapping the image in an ImageIcon
                    // waits for the load, so the sizes read next are known.
                    ImageIcon tmp = new ImageIcon(src);
                    int iconWidth = tmp.getIconWidth();
                    int iconHeight = tmp.getIconHeight();
                    // The casts truncate, e.g. 0.75 * 33 = 24.75 becomes 24.
                    int scaledWidth = (int) (iconWidth * factor);
                    int scaledHeight = (int) (iconHeight * factor);
                    BufferedImage img = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2 = img.createGraphics();
                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g2.drawImage(src, 0, 0, scaledWidth, scaledHeight, null);
                    g2.dispose();
                    return img;
                }
                // no rescaling needed
                return Toolkit.getDefaultToolkit().getImage(pngResource(key + "@2x"));
            } else if (zoom > 1.0f) {
                return Toolkit.getDefaultToolkit().getImage(pngResource(key + "@2x"));
            } else {
                return Toolkit.getDefaultToolkit().getImage(pngResource(key));
            }
        }
        return Toolkit.getDefaultToolkit().getImage(pngResource(key));
    }

    /**
     * Loads a static image from a SVG file located in the svg folder of the resources directory.
     *
     * Uses a cache to return already preloaded image instances.
     *
     * Only useful for monochrome icons, full color images will be rendered in their original colors.
     *
     * @param key The identifier of the icon to be loaded.
     *            Matches on the filename without the .svg extension.
     * @param size Width and Height of the generated image
     * @param recolorization Recolor image in this color.
     * @return An image object or a buffered image showing the desired icon size in case of an error.
     */
    @Override
    public Image loadSvgImage(String key, Dimension size, Color recolorization) {
        // Each combination of name, width, height and colour is cached on its own.
        String cacheKey = svgCacheKey(key, size, recolorization);
        if (this.svgImageCache.containsKey(cacheKey)) {
            return this.svgImageCache.get(cacheKey);
        }

        try {
            Image image = SvgRenderer.renderSvg(svgResource(key).toURI().toString(), size.width, size.height, recolorization);
            this.svgImageCache.put(cacheKey, image);
            return image;
        } catch (NullPointerException e) {
            logger.warn("Couldn't find svg icon '{}', returning empty icon instead", key, e);
        } catch (RuntimeException | URISyntaxException e) {
            logger.warn("Couldn't create svg icon '{}', returning empty icon instead", key, e);
        }
        // The transparent placeholder keeps the requested size. It is not cached, so the next call
        // tries again.
        return new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB_PRE);
    }

    /**
     * Loads a SVG-File referenced by the specified iconName, colors it according to color and
     * returns it in the desired size.
     *
     * @param key - the icon name that identifies the resource
     * @param size - the minimum desired size for the icon
     * @param recolorization - the color for the icon
     * @return - the created icon, scaled to fit the size and colored according to colors or the
     *       designated default color supplied in the svg document, if color is set to null
     */
    @Override
    public Icon loadSvgIcon(String key, Dimension size, Color recolorization) {
        // Any size that is not exactly one of the IconSize entries becomes NATURAL, so all such
        // sizes share one cache entry.
        IconSize iconSize = IconSize.fromDimension(size);
        String cacheKey = iconCacheKey(key, iconSize, recolorization);
        if (this.svgIconCache.containsKey(cacheKey)) {
            return this.svgIconCache.get(cacheKey);
        }

        try {
            SvgIcon icon = new SvgIcon(
                    svgResource(key).toURI().toString(),
                    iconSize.width,
                    iconSize.height,
                    DpiScaler.scaleFactor(),
                    recolorization
            );
            this.svgIconCache.put(cacheKey, icon);
            return icon;
        } catch (NullPointerException e) {
            logger.warn("Couldn't find svg icon '{}', returning empty icon instead", key, e);
        } catch (RuntimeException | URISyntaxException e) {
            logger.warn("Couldn't create svg icon '{}', returning empty icon instead", key, e);
        }
        return new EmptyIcon(DpiScaler.scale(iconSize.getSize()), DpiScaler.scale(size.height));
    }

    /**
     * Loads a base icon from a SVG file which has another icon overlaid on it according to the
     * supplied colors and returns it in the desired size.
     *
     * @param iconName - the icon name that identifies the base resource
     * @param size - the minimum desired size for the icon
     * @param baseColor - the color for the base icon
     * @param overlayIconName - the icon name for the overlay resource
     * @param overlayColor - the color for the overlay icon
     * @return - a combined icon, overlay is created on top of base icon. If any of the colors are
     *         null they are set to the default color set in the SVG file
     */
    @Override
    public Icon loadCombinedSvgIcon(String iconName, Dimension size, Color baseColor,
                                    String overlayIconName, Color overlayColor) {
        IconSize iconSize = IconSize.fromDimension(size);
        // The key joins the base and overlay keys with "-", so changing either name or colour
        // gives a separate entry.
        String cacheKey = iconCacheKey(iconName, iconSize, baseColor) + "-" +
                iconCacheKey(overlayIconName, iconSize, overlayColor);
        if (this.svgIconCache.containsKey(cacheKey)) {
            return this.svgIconCache.get(cacheKey);
        }

        try {
            // A missing base or overlay file ends in the same NullPointerException branch, which
            // logs only the base name.
            String baseResource = svgResource(iconName).toURI().toString();
            String overlayResource = svgResource(overlayIconName).toURI().toString();
            SvgIcon icon = new SvgIcon(baseResource, iconSize.width, iconSize.height,
                    DpiScaler.scaleFactor(), baseColor, new SvgOverlay(overlayResource, overlayColor));
            this.svgIconCache.put(cacheKey, icon);
            return icon;
        } catch (NullPointerException e) {
            logger.warn("Couldn't find svg icon '{}', returning empty icon instead", iconName, e);
        } catch (RuntimeException | URISyntaxException e) {
            logger.warn("Couldn't create svg icon '{}', returning empty icon instead", iconName, e);
        }

        return new EmptyIcon(DpiScaler.scale(iconSize.getSize()), DpiScaler.scale(size.height));
    }

    private String iconCacheKey(String iconName, IconSize size, Color color) {
        // getRGB includes alpha, e.g. opaque red gives "close_REGULAR_ffff0000". A null colour
        // gives "close_REGULAR_default".
        return iconName + "_" + size.toString() + "_" +
                (color == null ? "default" : Integer.toHexString(color.getRGB()));
    }

    private String svgCacheKey(String iconName, Dimension size, Color color) {
        // Example: "close_16_16_default". Unlike iconCacheKey, this keeps the exact width and
        // height.
        return iconName + "_" + size.width + "_" + size.height + "_" +
                (color == null ? "default" : Integer.toHexString(color.getRGB()));
    }
}
