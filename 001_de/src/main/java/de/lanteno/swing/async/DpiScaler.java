package de.lanteno.swing.async;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.plaf.InsetsUIResource;

/**
 * Scales pixel sizes designed for a 96 dpi screen to the screen in use.
 * <p>
 * Outside macOS the Java UI scaling is turned off at start (see Launcher), so the user scale is the
 * screen resolution relative to 96 dpi and sizes are scaled by the program itself. On macOS Java
 * scales and the user scale stays 1. The system scale is the device scale of the default screen
 * (2 on a Retina display).
 */
public final class DpiScaler {

    private static final int BASE_DPI = 96;
    private static final boolean MAC = System.getProperty("os.name", "").toLowerCase().startsWith("mac");

    private static volatile Float userScale;
    private static volatile Float systemScale;
    private static volatile FontInfo systemFont;

    /** Font sizes derived from the system font. */
    public static final class FontSizes {
        public final int regular;

        FontSizes(int regular) {
            this.regular = regular;
        }
    }

    private DpiScaler() {
    }

    /** The factor by which the program scales its sizes. */
    public static float getUserScale() {
        Float scale = userScale;
        if (scale == null) {
            float value = 1f;
            if (!MAC && !GraphicsEnvironment.isHeadless()) {
                try {
                    value = Math.max(1f, Toolkit.getDefaultToolkit().getScreenResolution() / (float) BASE_DPI);
                } catch (RuntimeException e) {
                    value = 1f;
                }
            }
            userScale = scale = value;
        }
        return scale;
    }

    /** The device scale of the default screen, 1 when there is none. */
    public static float getSystemScale() {
        Float scale = systemScale;
        if (scale == null) {
            float value = 1f;
            if (!GraphicsEnvironment.isHeadless()) {
                value = (float) GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                        .getDefaultConfiguration().getDefaultTransform().getScaleX();
            }
            systemScale = scale = value;
        }
        return scale;
    }

    public static float scaleFactor() {
        return getUserScale();
    }

    /** The scale images are rendered at: device pixels per designed pixel. */
    public static float getScale() {
        return deviceScale();
    }

    public static float baseScale() {
        return getUserScale();
    }

    public static float deviceScale() {
        return getSystemScale() * getUserScale();
    }

    public static int scale(int value) {
        return Math.round(value * getUserScale());
    }

    public static int scale(float value) {
        return Math.round(value * getUserScale());
    }

    public static int scaled(int value) {
        return scale(value);
    }

    public static float scaleFloat(float value) {
        return value * getUserScale();
    }

    public static int unscale(int value) {
        return Math.round(value / getUserScale());
    }

    public static Dimension scale(int width, int height) {
        return new Dimension(scale(width), scale(height));
    }

    public static Dimension scale(Dimension size) {
        return scale(size.width, size.height);
    }

    public static Dimension dimension(int width, int height) {
        return scale(width, height);
    }

    public static Dimension scaleDimension(int width, int height) {
        return scale(width, height);
    }

    public static Dimension scaledDimension(int width, int height) {
        return scale(width, height);
    }

    public static Dimension scaleSize(int width, int height) {
        return scale(width, height);
    }

    public static Dimension scaleSize(Dimension size) {
        return scale(size);
    }

    public static Dimension scaledSize(int width, int height) {
        return scale(width, height);
    }

    public static Point scalePoint(int x, int y) {
        return new Point(scale(x), scale(y));
    }

    public static Insets scale(int top, int left, int bottom, int right) {
        return new Insets(scale(top), scale(left), scale(bottom), scale(right));
    }

    public static Insets scale(Insets insets) {
        return scale(insets.top, insets.left, insets.bottom, insets.right);
    }

    public static Insets scaleInsets(int top, int left, int bottom, int right) {
        return scale(top, left, bottom, right);
    }

    public static Insets scaledInsets(int top, int left, int bottom, int right) {
        return scale(top, left, bottom, right);
    }

    public static InsetsUIResource scaleInsetsResource(int top, int left, int bottom, int right) {
        return new InsetsUIResource(scale(top), scale(left), scale(bottom), scale(right));
    }

    /** A MigLayout "insets" constraint with the scaled values. */
    public static String insets(int top, int left, int bottom, int right) {
        return "insets " + scale(top) + " " + scale(left) + " " + scale(bottom) + " " + scale(right);
    }

    /** A MigLayout "insets" constraint with the scaled values and a scaled horizontal gap. */
    public static String insetsConstraint(int top, int left, int bottom, int right, int gap) {
        return insets(top, left, bottom, right) + ", gapx " + scale(gap);
    }

    /** The font of the system's user interface, at its size scaled by the user scale. */
    public static FontInfo getSystemFont() {
        FontInfo info = systemFont;
        if (info == null) {
            Font font = null;
            if (!GraphicsEnvironment.isHeadless()) {
                Object property = Toolkit.getDefaultToolkit().getDesktopProperty("win.messagebox.font");
                if (property instanceof Font) {
                    font = (Font) property;
                }
            }
            if (font == null) {
                font = new Font(MAC ? "Lucida Grande" : Font.DIALOG, Font.PLAIN, MAC ? 13 : 12);
                info = new FontInfo(font, scale(font.getSize()));
            } else {
                // the desktop property is already at screen size
                info = new FontInfo(font, font.getSize());
            }
            systemFont = info;
        }
        return info;
    }

    public static FontInfo defaultFontInfo() {
        return getSystemFont();
    }

    public static FontSizes getFontSizes() {
        return new FontSizes(getSystemFont().size);
    }
}
