/*
 * Native colorspace codes mapped by ordinal, so declaration order fixes the mapping: fromValue(2)
 * gives TJCS_GRAY, and values outside 0 to 4 throw.
 */
package de.lanteno.imageio.turbojpeg;

public enum Colorspace {

    TJCS_RGB,
    TJCS_YCbCr,
    TJCS_GRAY,
    TJCS_CMYK,
    TJCS_YCCK;

    static Colorspace fromValue(int value) {
        for (Colorspace colorspace : values()) {
            if (colorspace.ordinal() == value) {
                return colorspace;
            }
        }
        throw new IllegalArgumentException("Unsupported value: " + value);
    }

}
