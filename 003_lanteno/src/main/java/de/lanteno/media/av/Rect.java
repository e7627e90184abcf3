/*
 * Immutable rectangles with integer (Rect) or float (RectF) fields, where x and y give the
 * position and width and height give the extent. Equality and hashing in both classes look only at
 * width and height. Two rectangles of the same size at different positions therefore compare equal
 * and share a hash code. Only Rect defines toString, which prints the position followed by WxH.
 */
package de.lanteno.media.av;

public class Rect {

    public static class RectF {
        public final float x;
        public final float y;
        public final float width;
        public final float height;

        public RectF(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Height is folded in before width, as in Rect, so the order of the two terms matters
            // for the resulting hash.
            result = prime * result + Float.floatToIntBits(height);
            result = prime * result + Float.floatToIntBits(width);
            return result;
        }

        @Override
        public boolean equals(Object objIn) {
            if (this == objIn)
                return true;
            if (objIn == null)
                return false;
            if (getClass() != objIn.getClass())
                return false;
            RectF other = (RectF) objIn;
            if (height != other.height)
                return false;
            if (width != other.width)
                return false;
            return true;
        }
    }

    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A 1920×1080 rect hashes to (31+1080)·31+1920 = 36361, and a 1080×1920 one to
        // (31+1920)·31+1080 = 61561.
        result = prime * result + height;
        result = prime * result + width;
        return result;
    }

    @Override
    public boolean equals(Object objIn) {
        if (this == objIn)
            return true;
        if (objIn == null)
            return false;
        // Exact-class comparison, so neither a subclass instance nor a RectF ever equals a Rect.
        if (getClass() != objIn.getClass())
            return false;
        Rect other = (Rect) objIn;
        if (height != other.height)
            return false;
        if (width != other.width)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // For example, a rect at the origin sized 640 by 480 prints as "x: 0, y:0, dim: 640x480".
        return "x: " + x + ", " + "y:" + y + ", " + "dim: " + width + "x" + height;
    }
}
