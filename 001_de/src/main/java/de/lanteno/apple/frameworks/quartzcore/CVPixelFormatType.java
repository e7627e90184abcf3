package de.lanteno.apple.frameworks.quartzcore;

import de.lanteno.media.av.FourCC;

/**
 * CoreVideo pixel format types (OSType four-character codes) of the pixel formats the program
 * hands to and takes from Apple's codecs.
 */
public final class CVPixelFormatType {
    public static final int BGRA = FourCC.codeOf("BGRA");
    public static final int UYVY422 = FourCC.codeOf("2vuy");
    public static final int YUYV422 = FourCC.codeOf("yuvs");
    public static final int YUV420P = FourCC.codeOf("y420");
    public static final int V210 = FourCC.codeOf("v210");
    public static final int AYUV64LE = FourCC.codeOf("y416");

    private CVPixelFormatType() {
    }
}
