/*
 * Four corners an overlay can be placed at.
 */
package de.lanteno.media.components.options;

public enum OverlayPosition {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
}
