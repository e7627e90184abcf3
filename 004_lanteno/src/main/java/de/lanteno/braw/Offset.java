package de.lanteno.braw;

/**
 * Horizontal and vertical offset
 */
public class Offset {
    /**
     * Immutable; instances are created only within this package.
     */
    public final int x;
    public final int y;

    Offset(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
