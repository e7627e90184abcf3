/*
 * Native subsampling codes mapped by ordinal, so order matters: fromValue(2) gives TJSAMP_420,
 * fromValue(4) gives TJSAMP_440, and anything outside 0 to 5 throws IllegalArgumentException.
 */
package de.lanteno.imageio.turbojpeg;

@SuppressWarnings("unused")
public enum Subsampling {

    TJSAMP_444,
    TJSAMP_422,
    TJSAMP_420,
    TJSAMP_GRAY,
    TJSAMP_440,
    TJSAMP_411;

    static Subsampling fromValue(int value) {
        for (Subsampling subsampling : values()) {
            if (subsampling.ordinal() == value) {
                return subsampling;
            }
        }
        throw new IllegalArgumentException("Unsupported value: " + value);
    }

}
