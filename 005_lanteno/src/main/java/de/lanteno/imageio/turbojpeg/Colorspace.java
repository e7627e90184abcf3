/*
 * Colorspace codes; a constant's declaration order is the integer used by native header reads.
 */
package de.lanteno.imageio.turbojpeg;

public enum Colorspace {
    TJCS_RGB, TJCS_YCbCr, TJCS_GRAY, TJCS_CMYK, TJCS_YCCK;
    
    /**
     * Linear search over values(); ordinals outside 0 to 4 throw IllegalArgumentException.
     */
    static Colorspace fromOrdinal(int ordinal) {
        for (Colorspace colorspace : values()) {
            if (colorspace.ordinal() == ordinal) {
                return colorspace;
            }
        }
        throw new IllegalArgumentException("Unsupported value: " + ordinal);
    }
}
