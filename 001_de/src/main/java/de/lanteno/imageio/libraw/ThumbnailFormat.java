/*
 * Native thumbnail format codes, mapped by ordinal: fromValue(1) gives THUMBNAIL_JPEG, and any
 * value outside 0 to 4 throws IllegalArgumentException.
 */
package de.lanteno.imageio.libraw;

public enum ThumbnailFormat {

    THUMBNAIL_UNKNOWN,
    THUMBNAIL_JPEG,
    THUMBNAIL_BITMAP,
    THUMBNAIL_LAYER,
    THUMBNAIL_ROLLEI;

    static ThumbnailFormat fromValue(int value) {
        for (ThumbnailFormat layout : values()) {
            if (layout.ordinal() == value) {
                return layout;
            }
        }
        throw new IllegalArgumentException("Unsupported value: " + value);
    }

}
