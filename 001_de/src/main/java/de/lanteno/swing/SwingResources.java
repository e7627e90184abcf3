package de.lanteno.swing;

import de.lanteno.base.AppResources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.io.InputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Static access to texts, images and streams through one shared instance created when the class
 * loads.
 */
public class SwingResources extends AppResources {

    private static SwingResources instance = new SwingResources();

    public static String getText(String key) {
        return instance.getTexts().resolve(key);
    }

    /**
     * The arguments are passed to the texts' format method along with the key.
     */
    public static String formatText(String key, Object... arguments) {
        return instance.getTexts().format(key, arguments);
    }

    public static Image getScaledImage(String id, Dimension size, Color background) {
        return instance.getImages().loadImage(id, size, background);
    }

    /**
     * Return an icon in size and stroke color.
     */
    public static Icon getIcon(String iconId, Size size, Color stroke) {
        // The Size is converted to a Dimension before the image lookup.
        return instance.getImages().loadIcon(iconId, size.toDimension(), stroke);
    }

    /**
     * Return an icon in an exact size (a 0 width or height keeps the aspect ratio) and stroke color.
     */
    public static Icon getIcon(String iconId, Dimension size, Color stroke) {
        return instance.getImages().loadIcon(iconId, size, stroke);
    }

    /**
     * Return an icon in size and stroke color with a detail stroke color.
     */
    public static Icon getDetailedIcon(String iconId, Size size, Color stroke,
                                       String detailId, Color detail) {
        // the detail icon is drawn over the icon, in the same size
        Icon icon = instance.getImages().loadIcon(iconId, size.toDimension(), stroke);
        Icon detailIcon = instance.getImages().loadIcon(detailId, size.toDimension(), detail);
        return icon == null || detailIcon == null ? icon : new OverlayIcon(icon, detailIcon, Corner.TOP_LEFT);
    }

    public static Image getImage(String id) {
        return instance.getImages().loadImage(id);
    }

    public static ImageIcon getImageIcon(String id) {
        return instance.getImages().loadImageIcon(id);
    }

    public static InputStream getStream(String id) {
        // A new stream is opened on each call, and the caller is responsible for closing it.
        return instance.getBundles().openStream(id);
    }
}
