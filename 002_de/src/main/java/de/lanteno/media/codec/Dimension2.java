/*
 * Holds an immutable pixel width and height that are compared and hashed by both values. From them
 * it derives a pixel count, an aspect ratio and a smaller size cut to a target ratio. It also
 * converts to and from the "WxH" text form. fitTo compares its own ratio, taken from
 * AspectRatio.fromSize, with the target's double value to decide which side to keep.
 */
package de.lanteno.media.codec;

import com.google.common.base.Preconditions;

import de.lanteno.base.EmptyChecks;

/**
 * A width and height in pixels, as the media.codec classes use it (Resolution, AspectRatio).
 */
public class Dimension2 {

    private final int width;

    private final int height;

    public Dimension2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static Dimension2 create(int width, int height) {
        return new Dimension2(width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The product is computed in int arithmetic; for example, 1920x1080 gives 2073600.
     */
    public int getPixelCount() {
        return width * height;
    }

    public AspectRatio getAspectRatio() {
        return AspectRatio.fromSize(this);
    }

    /**
     * Reduces width or height so the result has the given aspect ratio and fits within this size.
     */
    public Dimension2 fitTo(AspectRatio aspectRatio) {
        Preconditions.checkNotNull(aspectRatio, "null aspect ratio");
        // When this size is wider than the target, the height is kept and the width is cut. For
        // example, 1920x1080 has a value of about 1.778; with a target of 1.333 it becomes
        // round(1080 * 1.333) = 1440, giving 1440x1080. Equal ratios fall through and keep the
        // width.
        if (getAspectRatio().doubleValue() > aspectRatio.doubleValue()) {
            return new Dimension2((int) Math.round(height * aspectRatio.doubleValue()), height);
        }
        // Narrower or equal sizes keep the width. For example, 1440x1080 with a target of 1.778
        // becomes 1440 x round(1440 / 1.778) = 1440x810.
        return new Dimension2(width, (int) Math.round(width / aspectRatio.doubleValue()));
    }

    /**
     * Reads the "WxH" form that toString writes, e.g. "1920x1080".
     */
    public static Dimension2 parse(String value) {
        EmptyChecks.requireNonEmptyWithMessage(value, "empty or null string: '" + value + "'");
        // Only a lowercase "x" splits the text, so "1920X1080" yields one part and fails the check
        // below. "1x2x3" yields three parts and fails too. Spaces around the numbers are trimmed
        // on the next line, and non-numeric parts throw NumberFormatException.
        String[] parts = value.split("x");
        Preconditions.checkArgument(parts.length == 2, "invalid dimension string " + value);
        return new Dimension2(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

    @Override
    public int hashCode() {
        // Mixes height and then width, the same two fields equals compares, so equal sizes hash
        // alike.
        return 31 * (31 + height) + width;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class comparison means an instance of a subclass never equals a plain
        // Dimension2.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Dimension2 other = (Dimension2) o;
        return width == other.width && height == other.height;
    }
}
