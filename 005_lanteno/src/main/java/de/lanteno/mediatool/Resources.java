/*
 * Static access point to the application's settings, message texts, tinted or plain images, and
 * streams. Every call delegates to one eagerly created instance, and the private constructor keeps
 * it the only one.
 */
package de.lanteno.mediatool;

import de.lanteno.base.AbstractResources;
import de.lanteno.base.MessageBundle;
import de.lanteno.swing.IconSize;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Resources extends AbstractResources {

    private static Resources instance = new Resources();

    private Resources() {
    }

    @Nullable
    public static String getString(@Nonnull String key) {
        return instance.settings().getString(key);
    }

    @Nonnull
    public static String getRequiredString(@Nonnull String key) {
        return instance.settings().getRequiredString(key);
    }

    /**
     * Passes false as the fallback, so an absent key reads as false.
     */
    public static boolean getBoolean(@Nonnull String key) {
        return instance.settings().get(key, boolean.class, false);
    }

    public static boolean getRequiredBoolean(@Nonnull String key) {
        return instance.settings().getRequired(key, boolean.class);
    }

    public static int getRequiredInt(@Nonnull String key) {
        return instance.settings().getRequired(key, int.class);
    }

    /**
     * Plain lookup without placeholders; getFormatted fills them with the given values.
     */
    public static String getMessage(String key) {
        return instance.messages().get(key);
    }

    public static String getFormatted(String key, Object... values) {
        return instance.messages().format(key, values);
    }

    public static Image getImage(String name, Dimension size, Color color) {
        return instance.images().getTintedImage(name, size, color);
    }

    /**
     * The IconSize is converted to its pixel count before the tinted icon is requested.
     */
    public static Icon getIcon(String name, IconSize size, Color color) {
        return instance.images().getTintedIcon(name, size.pixels(), color);
    }

    public static Image getImageByName(String name) {
        return instance.images().getImage(name);
    }

    public static ImageIcon getImageIcon(String name) {
        return instance.images().getImageIcon(name);
    }

    public static ImageIcon getScaledImageIcon(String name) {
        return instance.images().getScaledImageIcon(name);
    }

    /**
     * The scaled flag is passed through to the image loader together with the name.
     */
    public static ImageIcon getImageIconOrDefault(String name, boolean scaled) {
        return instance.images().getImageIconOrDefault(name, scaled);
    }

    public static InputStream getStream(String name) {
        return instance.streams().open(name);
    }

    /**
     * Opens from a source string through a separate opener, not the named-stream one used by
     * getStream.
     */
    public static InputStream getStreamFromSource(String src) {
        return instance.sourceStreams().open(src);
    }

    /**
     * Exposes the same bundle that getMessage and getFormatted read from.
     */
    public static MessageBundle getBundle() {
        return instance.messages();
    }
}
