/*
 * Holds four doubles for a visible rectangle, set once through of and never changed afterwards.
 * Equality compares each value exactly with ==, so values that differ only by rounding are
 * unequal, and hashCode hashes the same four values.
 */
package de.lanteno.media.av;

import java.util.Objects;

/**
 * The clean aperture of a video picture: the visible width and height, and the vertical and
 * horizontal offsets of that area inside the coded picture.
 */
public final class CleanAperture {

    private final double width;
    private final double height;
    private final double verticalOffset;
    private final double horizontalOffset;

    private CleanAperture(double width, double height, double verticalOffset, double horizontalOffset) {
        this.width = width;
        this.height = height;
        this.verticalOffset = verticalOffset;
        this.horizontalOffset = horizontalOffset;
    }

    /**
     * Arguments come in the order width, height, vertical offset, horizontal offset.
     */
    public static CleanAperture of(double width, double height, double verticalOffset, double horizontalOffset) {
        return new CleanAperture(width, height, verticalOffset, horizontalOffset);
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getVerticalOffset() {
        return verticalOffset;
    }

    public double getHorizontalOffset() {
        return horizontalOffset;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CleanAperture)) {
            return false;
        }
        CleanAperture other = (CleanAperture) o;
        return width == other.width && height == other.height
                && verticalOffset == other.verticalOffset && horizontalOffset == other.horizontalOffset;
    }

    @Override
    public int hashCode() {
        return Objects.hash(width, height, verticalOffset, horizontalOffset);
    }

    @Override
    public String toString() {
        // Prints the horizontal offset before the vertical one, the reverse of the constructor
        // order. For example, width 1920, height 1080, vertical offset 4 and horizontal offset 0
        // print as 1920.0x1080.0+0.0+4.0.
        return width + "x" + height + "+" + horizontalOffset + "+" + verticalOffset;
    }
}
