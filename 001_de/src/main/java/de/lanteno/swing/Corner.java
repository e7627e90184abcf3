/*
 * Corners of a base icon where OverlayIcon can pin an overlay.
 */
package de.lanteno.swing;

public enum Corner
{
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT
}
