/*
 * Immutable width-by-height pair with value equality, parsing from and printing to the "WxH" form,
 * and resizing to fit an AspectRatio. Resizing uses the ratio's doubleValue as width divided by
 * height and changes only one side, always returning a new instance.
 */
package de.lanteno.media.av;

import com.google.common.base.Preconditions;

import de.lanteno.base.EmptyChecks;

public class Dimension2 {

    public final int width;

    public final int height;

    public Dimension2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Plain int multiplication, so a product above Integer.MAX_VALUE wraps around.
     */
    public int getArea() {
        return width * height;
    }

    public static Dimension2 of(int width, int height) {
        return new Dimension2(width, height);
    }

    /**
     * Built from the same two fields equals compares, so equal dimensions hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + height;
        result = prime * result + width;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        // The exact class is compared, so an instance of a subclass never equals a plain
        // Dimension2.
        if (getClass() != o.getClass())
            return false;
        Dimension2 other = (Dimension2) o;
        if (height != other.height)
            return false;
        if (width != other.width)
            return false;
        return true;
    }

    public AspectRatio getAspectRatio() {
        return AspectRatio.fromSize(this);
    }

    // Reduces width or height so the result matches the given aspect ratio.
    public Dimension2 shrinkToAspectRatio(AspectRatio aspectRatio) {
        Preconditions.checkNotNull(aspectRatio, "null aspect ratio");

        // When this is wider than the target, width is cut to match height; for target 1.5 and
        // 1920x1080 this gives round(1080 * 1.5) = 1620, so 1620x1080. Otherwise height is cut to
        // width / ratio.
        if (getAspectRatio().doubleValue() > aspectRatio.doubleValue()) {
            return new Dimension2((int) Math.round(height * aspectRatio.doubleValue()), height);
        }

        return new Dimension2(width, (int) Math.round(width / aspectRatio.doubleValue()));
    }

    // Enlarges width or height so the result matches the given aspect ratio.
    public Dimension2 growToAspectRatio(AspectRatio aspectRatio) {
        Preconditions.checkNotNull(aspectRatio, "null aspect ratio");

        // Mirror of shrinking: a narrower size gains width, so 1000x1000 with target 2.0 becomes
        // 2000x1000, while a wider one gains height.
        if (getAspectRatio().doubleValue() < aspectRatio.doubleValue()) {
            return new Dimension2((int) Math.round(height * aspectRatio.doubleValue()), height);
        }

        return new Dimension2(width, (int) Math.round(width / aspectRatio.doubleValue()));
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

    public static Dimension2 parse(String value) {
        EmptyChecks.requireNonEmptyWithMessage(value, "empty or null string: '" + value + "'");
        // Splits only on lowercase 'x': "1920 x 1080" works because of trim, but "1920X1080" or
        // "1x2x3" fail the length check, and non-numeric parts throw NumberFormatException.
        String[] parts = value.split("x");
        Preconditions.checkArgument(parts != null && parts.length == 2, "invalid dimension string " + value);
        return new Dimension2(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
    }

}
