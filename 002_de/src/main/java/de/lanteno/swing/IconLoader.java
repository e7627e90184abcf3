/*
 * Loads PNG images and SVG-based icons and images from the class path under a base package,
 * caching each result under a key built from name, size and colour. PNG files come from an icons
 * folder and SVG files from an svg folder below the package path. A failed load is logged and
 * answered with null for a PNG, or with a blank image or EmptyIcon of the requested size for an
 * SVG. These fallbacks are not cached, so the next call tries again.
 */
package de.lanteno.swing;

import de.lanteno.base.Messages;
import de.lanteno.swing.svg.SvgImage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import org.jdesktop.swingx.icon.EmptyIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IconLoader {

	private static Logger logger = LoggerFactory.getLogger(Messages.class);
	
	private ClassLoader classLoader;
	/**
	 * Weak-keyed caches: an entry may vanish once nothing else holds its key string, and the next
	 * request then loads the resource again.
	 */
	private Map<String, Image> imageCache = new WeakHashMap<>();
	private Map<String, BatikIcon> svgIconCache = new WeakHashMap<>();
	private Map<String, Image> svgImageCache = new WeakHashMap<>();
	private String basePackage;

	public IconLoader(ClassLoader classLoader, String basePackage) {
		this.classLoader = classLoader;
		this.basePackage = basePackage;
	}

	private URL pngUrl(String key) {
		// Dots become slashes, e.g. base package de.app and key save give de/app/icons/save.png.
		return classLoader.getResource(basePackage.replace('.', '/') + "/icons/" + key + ".png");
	}
	
	private URL svgUrl(String key) {
		return classLoader.getResource(basePackage.replace('.', '/') + "/svg/" + key + ".svg");
	}

	public Image loadImage(String key) {
		if (imageCache.containsKey(key)) {
			return imageCache.get(key);
		} else {
			try {
				// A missing resource makes pngUrl return null, which ImageIO.read rejects with the
				// IllegalArgumentException caught below.
				BufferedImage image = ImageIO.read(pngUrl(key));
				imageCache.put(key, image);
				return image;
			} catch (IOException | IllegalArgumentException e) {
				logger.warn("error retrieving image for key " + key, e);
				return null;
			}
		}
	}
	
	public Image svgImage(String name, Dimension d, Color color) {
		String key = svgImageKey(name, d, color);
		if (svgImageCache.containsKey(key)) {
			return svgImageCache.get(key);
		} else {
			try {
				SvgImage icon = new SvgImage(svgUrl(name).toURI().toString(), d.width, d.height, color);
				svgImageCache.put(key, icon);
				return icon;
			} catch (NullPointerException e) {
				logger.warn("Couldn't find svg icon '{}', returning empty icon instead", name, e);
				// A new TYPE_INT_ARGB_PRE image starts fully transparent, so the caller gets an
				// invisible placeholder of the requested size.
				return new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB_PRE);
			} catch (RuntimeException | URISyntaxException e) {
				logger.warn("Couldn't create svg icon '{}', returning empty icon instead", name, e);
				return new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB_PRE);
			}
		}
	}

	public Icon svgIcon(String name, Size size, Color color) {
		String key = svgIconKey(name, size, color);
		if (svgIconCache.containsKey(key)) {
			return svgIconCache.get(key);
		} else {
			try {
				BatikIcon icon = new BatikIcon(svgUrl(name).toURI().toString(), size.width, size.height, color);
				svgIconCache.put(key, icon);
				return icon;
			} catch (NullPointerException e) {
				logger.warn("Couldn't find svg icon '{}', returning empty icon instead", name, e);
				// The width is getEffectiveSize because every Size has width 0, so the icon is
				// square: REGULAR gives 16x16.
				return new EmptyIcon(size.getEffectiveSize(), size.height);
			} catch (RuntimeException | URISyntaxException e) {
				logger.warn("Couldn't create svg icon '{}', returning empty icon instead", name, e);
				return new EmptyIcon(size.getEffectiveSize(), size.height);
			}
		}
	}
	
	public Icon svgIconWithOverlay(String name, Size size, Color color, String overlay, Color overlayColor) {
		// Joins the base key and the overlay key with a hyphen, so each pairing of base, overlay
		// and colours gets its own entry.
		String key = svgIconKey(name, size, color) + "-" + svgIconKey(overlay, size, overlayColor);
		if (svgIconCache.containsKey(key)) {
			return svgIconCache.get(key);
		} else {
			try {
				String uri = svgUrl(name).toURI().toString();
				String overlayUri = svgUrl(overlay).toURI().toString();
				
				BatikIcon icon = new BatikIcon(uri, size.width, size.height, color,
						new TextColor(overlayUri, overlayColor));
				svgIconCache.put(key, icon);
				return icon;
			} catch (NullPointerException e) {
				// A missing overlay also ends up here, because svgUrl(overlay) is null as well.
				logger.warn("Couldn't find svg icon '{}', returning empty icon instead", name, e);
				return new EmptyIcon(size.getEffectiveSize(), size.height);
			} catch (RuntimeException | URISyntaxException e) {
				logger.warn("Couldn't create svg icon '{}', returning empty icon instead", name, e);
				return new EmptyIcon(size.getEffectiveSize(), size.height);
			}
		}
	}
	
	private String svgIconKey(String name, Size size, Color color) {
		// The colour becomes its ARGB hex, e.g. opaque red gives ffff0000, and a null colour gives
		// default.
		return name + "_" + size.toString() + "_" + (color == null ? "default" : Integer.toHexString(color.getRGB()));
	}
	
	private String svgImageKey(String name, Dimension d, Color color) {
		// Spells out width and height, e.g. arrow_16_16_default for a 16x16 image with no colour.
		return name + "_" + d.width + "_" + d.height + "_" + (color == null ? "default" : Integer.toHexString(color.getRGB()));
	}
}
