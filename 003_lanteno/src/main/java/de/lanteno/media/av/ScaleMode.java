/*
 * Names the ways a frame can be fitted to a target size.
 */
package de.lanteno.media.av;

public enum ScaleMode {
    EXACT,
    BOXFIT_KEEP_ASPECT_RATIO,
    BOXFIT_ZOOM,
    BOXFIT_LETTERBOX
}
