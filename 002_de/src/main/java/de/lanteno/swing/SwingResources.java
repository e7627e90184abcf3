package de.lanteno.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.io.InputStream;
import java.util.ResourceBundle;

import javax.swing.Icon;

import de.lanteno.base.Messages;

/**
 * Helper class for accessing resources which are delivered with this jar.
 */
public class SwingResources
{
    /**
     * Both loaders are created at class initialization, using this class's loader and package
     * name.
     */
    private static Messages stringResources = new Messages(SwingResources.class.getClassLoader(), SwingResources.class.getPackage().getName());

    private static IconLoader imageResources = new IconLoader(SwingResources.class.getClassLoader(), SwingResources.class.getPackage().getName());

    /**
     * Returns the translated string for the specified key.
     *
     * @param key the resource key
     * @return the translated string
     */
    public static String getString(String key) {
        return stringResources.resolve(key);
    }

    public static String getFormattedString(String key, Object ... args) {
        return stringResources.format(key, args);
    }

    /**
     * Renders the SVG resource at the given size tinted with the given color. getImage(String)
     * below loads it without either.
     */
    public static Image getImage(String key, Dimension size, Color color) {
        return imageResources.svgImage(key, size, color);
    }

    public static Icon getIcon(String key, Size size, Color color) {
        return imageResources.svgIcon(key, size, color);
    }

    public static Icon getStyledIcon(String key, Size size, Color color, String overlayText, Color overlayColor) {
        return imageResources.svgIconWithOverlay(key, size, color, overlayText, overlayColor);
    }

    /**
     * Loads the image for the specified key.
     *
     * @param key the resource key
     * @return the loaded image
     */
    public static Image getImage(String key) {
        return imageResources.loadImage(key);
    }

    /**
     * Served by the string resources, not by the icon loader.
     */
    public static InputStream getStream(String key) {
        return stringResources.getSoundStream(key);
    }

    public static ResourceBundle getBundle() {
        return stringResources.getBundle();
    }
}
