package de.lanteno.me.resource;

/**
 * How several thumbnail frames are joined into one image.
 */
public enum Stitch {
    row,
    column
}
