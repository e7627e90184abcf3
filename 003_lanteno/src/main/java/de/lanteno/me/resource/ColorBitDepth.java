/*
 * Reads the component depth from the pixel format's name in two tries: planar and gray names
 * first, then packed RGB names. If neither matches, the depth is 8.
 */
package de.lanteno.me.resource;

import com.fasterxml.jackson.annotation.JsonValue;

import de.lanteno.media.av.PixelFormat;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bits per colour component of a pixel format, read from its name: "YUV422P10LE" has 10, a name
 * without a depth has 8.
 */
public record ColorBitDepth(@JsonValue int bits) {

    private static final Pattern DEPTH = Pattern.compile("(?:P|GRAY|GBRP|GBRAP)(\\d{1,2})(?:LE|BE)?$");
    private static final Pattern PACKED = Pattern.compile("^(?:RGB|BGR)A?(\\d{2})(?:LE|BE)?$");

    public static ColorBitDepth of(PixelFormat pixelFormat) {
        final String name = pixelFormat.toString().toUpperCase(Locale.ROOT);
        final Matcher depth = DEPTH.matcher(name);
        if (depth.find()) {
            return new ColorBitDepth(Integer.parseInt(depth.group(1)));
        }
        final Matcher packed = PACKED.matcher(name);
        if (packed.find()) {
            final int bits = Integer.parseInt(packed.group(1));
            // Packed names give bits per pixel, which are split over three components, or four
            // with alpha. For example, RGB48 gives 48 / 3 = 16 and RGBA64 gives 64 / 4 = 16.
            return new ColorBitDepth(bits / (name.startsWith("RGBA") || name.startsWith("BGRA") ? 4 : 3));
        }
        return new ColorBitDepth(8);
    }
}
