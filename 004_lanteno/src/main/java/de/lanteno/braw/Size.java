/*
 * Immutable width and height pair, created only inside this package.
 */
package de.lanteno.braw;

/**
 * Width and height pair
 */
public class Size {
    public final int width;
    public final int height;

    Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
