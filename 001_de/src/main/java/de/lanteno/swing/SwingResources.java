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
        return instance.getTexts().get(key);
    }

    /**
     * The arguments are passed to the texts' format method along with the key.
     */
    public static String formatText(String key, Object... arguments) {
        return instance.getTexts().format(key, arguments);
    }

    public static Image getScaledImage(String id, Dimension size, Color background) {
        return instance.getImages().getScaledImage(id, size, background);
    }

    /**
     * Return an icon in size and stroke color.
     */
    public static Icon getIcon(String iconId, Size size, Color stroke) {
        // The Size is converted to a Dimension before the image lookup.
        return instance.getImages().getIcon(iconId, size.toDimension(), stroke);
    }

    /**
     * Return an icon in size and stroke color with a detail stroke color.
     */
    public static Icon getDetailedIcon(String iconId, Size size, Color stroke,
                                       String detailId, Color detail) {
        return instance.getImages().getDetailedIcon(iconId, size.toDimension(),
                                                    stroke, detailId, detail);
    }

    public static Image getImage(String id) {
        return instance.getImages().getImage(id);
    }

    public static ImageIcon getImageIcon(String id) {
        return instance.getImages().getImageIcon(id);
    }

    public static InputStream getStream(String id) {
        // A new stream is opened on each call, and the caller is responsible for closing it.
        return instance.getBundles().openStream(id);
    }
}
