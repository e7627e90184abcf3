/*
 * Tells whether all, some or none of the items are interlaced.
 */
package de.lanteno.media.components.options;

public enum InterlacingMode {
    ALL_INTERLACED,
    ALL_PROGRESSIVE,
    SOME_INTERLACED
}
