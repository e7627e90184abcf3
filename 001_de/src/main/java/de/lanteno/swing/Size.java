/*
 * Named component sizes in which only the height is set and the width is 0. toDimension and
 * fromDimension convert to and from an AWT Dimension, and getEffectiveSize falls back to the
 * height whenever the width is 0, which holds for every constant here.
 */
package de.lanteno.swing;

import java.awt.Dimension;

/**
 * This class provides predefined sizes for swing components.
 *
 */
public enum Size {
    
    X_SMALL (0, 11),
    SMALL (0, 13),
    REGULAR (0, 16),
    LARGE (0, 19),
    X_LARGE (0, 25),
    XX_LARGE (0, 55),
    XXX_LARGE (0, 80),
    NATURAL (0, 0); // fallback of fromDimension(Dimension dimension)

    final int width, height;

    Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    final int getEffectiveSize() {
        return width == 0 ? height : width;
    }

    public Dimension toDimension() {
        return new Dimension(width, height);
    }

    /**
     * Needs an exact match on both fields: (0, 16) gives REGULAR, while (20, 16) or (0, 17) give
     * NATURAL.
     */
    public static Size fromDimension(final Dimension dimension) {
        for (Size size: Size.values()) {
            if (dimension.width == size.width && dimension.height == size.height) return size;
        }
        return NATURAL;
    }
}
