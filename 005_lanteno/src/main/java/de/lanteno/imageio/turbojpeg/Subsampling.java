/*
 * Chroma subsampling modes; a constant's declaration order is the integer exchanged with native
 * calls.
 */
package de.lanteno.imageio.turbojpeg;

public enum Subsampling {
    TJSAMP_444, TJSAMP_422, TJSAMP_420, TJSAMP_GRAY, TJSAMP_440, TJSAMP_411;

    /**
     * For example, ordinal 2 yields TJSAMP_420, and values outside 0 to 5 throw
     * IllegalArgumentException.
     */
    static Subsampling fromOrdinal(int ordinal) {
        for (Subsampling subsampling : values()) {
            if (subsampling.ordinal() == ordinal) {
                return subsampling;
            }
        }
        throw new IllegalArgumentException("Unsupported value: " + ordinal);
    }
}
