/*
 * Immutable coordinate pairs: Point holds integers, and the nested PointF holds floats. Each class
 * has a no-argument constructor that gives the origin. Both compare equal only to an object of
 * exactly the same class with the same x and y, and both hash the two coordinates with a
 * 31-multiplier combination.
 */
package de.lanteno.media.av;

public class Point {

    public static class PointF {
        public final float x;
        public final float y;

        public PointF() {
            this(0, 0);
        }

        public PointF(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // floatToIntBits turns each float into its bit pattern so it can enter the integer
            // hash.
            result = prime * result + Float.floatToIntBits(x);
            result = prime * result + Float.floatToIntBits(y);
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
            PointF other = (PointF) objIn;
            return x == other.x && y == other.y;
        }

        @Override
        public String toString() {
            return "x: " + x + ", " + "y:" + y;
        }
    }

    public final int x;
    public final int y;

    public Point() {
        this(0, 0);
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // For (1,2) this gives (31·1+1)·31+2 = 994.
        result = prime * result + x;
        result = prime * result + y;
        return result;
    }

    @Override
    public boolean equals(Object objIn) {
        if (this == objIn)
            return true;
        if (objIn == null)
            return false;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a Point.
        if (getClass() != objIn.getClass())
            return false;
        Point other = (Point) objIn;
        return x == other.x && y == other.y;
    }

    @Override
    public String toString() {
        return "x: " + x + ", " + "y:" + y;
    }
}
