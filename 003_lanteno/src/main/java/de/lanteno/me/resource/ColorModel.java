package de.lanteno.me.resource;

import de.lanteno.media.av.PixelFormat;

import java.util.Locale;

/**
 * Colour model of a pixel format, read from its name.
 */
public enum ColorModel {
    RGB,
    YUV,
    GRAY;

    /**
     * Returns null for names that show none of the models. A null pixelFormat throws.
     */
    public static ColorModel of(PixelFormat pixelFormat) {
        final String name = pixelFormat.toString().toUpperCase(Locale.ROOT);
        if (name.contains("RGB") || name.contains("BGR") || name.startsWith("GBR")) {
            return RGB;
        } else if (name.startsWith("YUV") || name.startsWith("YUVJ") || name.startsWith("NV") || name.startsWith("UYV")
                || name.startsWith("YUYV") || name.startsWith("YVYU") || name.startsWith("P0") || name.startsWith("P2")
                || name.startsWith("V210") || name.startsWith("AYUV")) {
            return YUV;
        } else if (name.startsWith("GRAY") || name.startsWith("MONO") || name.startsWith("Y")) {
            return GRAY;
        }
        return null;
    }
}
