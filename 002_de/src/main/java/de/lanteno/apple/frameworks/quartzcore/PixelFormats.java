/*
 * Collects integer identifiers for video pixel formats as public constants, computed when the
 * class initializes. Each format constant comes from FourCharCodes.fourCharToInt applied to a
 * four-character string, while bitsPerPixel is a plain literal.
 */
package de.lanteno.apple.frameworks.quartzcore;

import de.lanteno.apple.frameworks.util2.FourCharCodes;

// Pixel format types, mostly packed from their four-character codes
@SuppressWarnings("unused")
public class PixelFormats {
    /**
     * A fixed literal defined apart from the format codes and not derived from any of them.
     */
    public static final int bitsPerPixel = 32;

    public static final int pixelFormatY420 = FourCharCodes.fourCharToInt("y420");
    public static final int pixelFormat2vuy = FourCharCodes.fourCharToInt("2vuy");
    public static final int pixelFormatBgra = FourCharCodes.fourCharToInt("BGRA");
    public static final int pixelFormatB64a = FourCharCodes.fourCharToInt("b64a");
    public static final int pixelFormatV216 = FourCharCodes.fourCharToInt("v216");
    public static final int pixelFormatV210 = FourCharCodes.fourCharToInt("v210");
    public static final int pixelFormatV408 = FourCharCodes.fourCharToInt("v408");
    public static final int pixelFormatR408 = FourCharCodes.fourCharToInt("r408");
    public static final int pixelFormatY408 = FourCharCodes.fourCharToInt("y408");
    public static final int pixelFormatY416 = FourCharCodes.fourCharToInt("y416");
    public static final int pixelFormatYuvs = FourCharCodes.fourCharToInt("yuvs");
}
