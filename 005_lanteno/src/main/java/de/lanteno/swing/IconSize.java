package de.lanteno.swing;

import java.awt.Dimension;

/**
 * Common icon sizes.
 */
public enum IconSize {
    /** icon height of 11px */
    X_SMALL(0, 11),
    /** icon height of 13px */
    SMALL(0, 13),
    /** icon height of 16px */
    REGULAR(0, 16),
    /** icon height of 19px */
    LARGE(0, 19),
    /** icon height of 25px */
    X_LARGE(0, 25),
    /** icon height of 55px */
    XX_LARGE(0, 55),
    /** icon height of 80px */
    XXX_LARGE(0, 80),
    /** icon is displayed in its natural size */
    NATURAL(0, 0);

    /**
     * Every listed entry has width 0, so sizes are told apart by height alone.
     */
    final int width, height;

    private IconSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * A zero width falls back to the height, e.g. REGULAR gives 16 and NATURAL gives 0.
     */
    final int getSize() {
        return this.width == 0 ? this.height : this.width;
    }

    public Dimension toDimension() {
        return new Dimension(this.width, this.height);
    }

    /**
     * Both width and height must match exactly, e.g. 16x16 does not match REGULAR (0x16) and
     * becomes NATURAL.
     */
    public static IconSize fromDimension(Dimension d) {
        for (IconSize e : IconSize.values()) {
            if (d.width == e.width && d.height == e.height) {
                return e;
            }
        }

        return NATURAL;
    }
}
